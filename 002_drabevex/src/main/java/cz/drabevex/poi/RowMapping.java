package cz.drabevex.poi;

import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * The columns of a spreadsheet table: each has a header and takes its value from the row object.
 * Numbers and dates become numeric cells (formatted by the column's format), null an empty cell,
 * anything else text.
 */
public class RowMapping<T> {

	private final List<Column> columns = new ArrayList<>();

	public class Column {
		private final String header;
		private final Function<T, Object> value;
		private String format;
		private int width = -1;
		private final Map<Workbook, CellStyle> styles = new IdentityHashMap<>();

		Column(String header, Function<T, Object> value) {
			this.header = header;
			this.value = value;
		}

		/** An Excel number format, e.g. "#,###.00" or "m/d/yy h:mm". */
		public Column setFormat(String format) {
			this.format = format;
			return this;
		}

		/** Column width in 1/256 of a character. */
		public Column setWidth(int width) {
			this.width = width;
			return this;
		}

		private CellStyle style(Workbook wb) {
			return styles.computeIfAbsent(wb, w -> {
				CellStyle s = w.createCellStyle();
				s.setDataFormat(w.getCreationHelper().createDataFormat().getFormat(format));
				return s;
			});
		}
	}

	public Column add(String header, Function<T, Object> value) {
		Column c = new Column(header, value);
		columns.add(c);
		return c;
	}

	public void fillHeader(Row row) {
		for (int k = 0; k < columns.size(); k++) {
			row.createCell(k).setCellValue(columns.get(k).header);
		}
	}

	public void fill(Row row, T item) {
		for (int k = 0; k < columns.size(); k++) {
			Column c = columns.get(k);
			Object v = c.value.apply(item);
			Cell cell = row.createCell(k);
			if (v == null) {
				continue;
			} else if (v instanceof Number) {
				cell.setCellValue(((Number) v).doubleValue());
			} else if (v instanceof Date) {
				cell.setCellValue((Date) v);
			} else if (v instanceof Boolean) {
				cell.setCellValue((Boolean) v);
			} else {
				cell.setCellValue(v.toString());
			}
			if (c.format != null) {
				cell.setCellStyle(c.style(row.getSheet().getWorkbook()));
			}
		}
	}

	/** Sets the widths given to columns; the others are sized to their content. */
	public void applyColumnWidths(Sheet sheet) {
		for (int k = 0; k < columns.size(); k++) {
			int w = columns.get(k).width;
			if (w >= 0) {
				sheet.setColumnWidth(k, w);
			} else {
				sheet.autoSizeColumn(k);
			}
		}
	}
}
