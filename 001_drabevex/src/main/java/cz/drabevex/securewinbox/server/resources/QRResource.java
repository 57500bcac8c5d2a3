/*
 * Renders the "url" query parameter as a QR code PNG whose side in pixels comes from "size", 320
 * by default. The bit matrix is encoded inside the request method, and only its conversion to PNG
 * waits until the response body is written.
 */
package cz.drabevex.securewinbox.server.resources;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.ex.InvalidParamException;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.io.IOException;
import java.io.OutputStream;

import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class QRResource extends ServerResourceBase {

	/** Largest side in pixels: the matrix and image grow with its square. */
	private static final int MAX_SIZE = 2048;

	@Get
	public Representation getQRCode() throws WriterException, AppException {
		Form query = getReference().getQueryAsForm();
		final String url = ResourceUtil.stringParam(query, "url");
		int size = ResourceUtil.intParam(query, "size", 320);
		// Sizes above MAX_SIZE are rejected with InvalidParamException("size"); 2048 passes, 2049
		// fails.
		if (size > MAX_SIZE) {
			throw new InvalidParamException("size");
		}
		final MultiFormatWriter writer = new MultiFormatWriter();
		// Encoding here means a WriterException comes out of getQRCode, not from the streaming
		// step.
		final BitMatrix matrix = writer.encode(url, BarcodeFormat.QR_CODE, size, size);
		return new OutputRepresentation(MediaType.IMAGE_PNG) {
			@Override
			public void write(OutputStream outputStream) throws IOException {
				MatrixToImageWriter.writeToStream(matrix, "png", outputStream);
			}
		};
	}

}
