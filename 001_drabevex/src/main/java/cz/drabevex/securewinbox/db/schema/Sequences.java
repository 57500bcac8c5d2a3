package cz.drabevex.securewinbox.db.schema;

import org.jooq.Sequence;
import org.jooq.impl.SequenceImpl;

/**
 * Convenience access to all sequences in .
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Sequences {

	/**
	 * The sequence <code>PUBLIC.SYSTEM_SEQUENCE_443F17CA_7BBA_4E34_9C30_8BF568056017</code>
	 */
	public static final Sequence<Long> SYSTEM_SEQUENCE_443F17CA_7BBA_4E34_9C30_8BF568056017 = new SequenceImpl<Long>("SYSTEM_SEQUENCE_443F17CA_7BBA_4E34_9C30_8BF568056017", Public.PUBLIC, org.jooq.impl.SQLDataType.BIGINT);

	/**
	 * The sequence <code>PUBLIC.SYSTEM_SEQUENCE_4F933C99_66DB_49DE_B739_4E6A9A4FB949</code>
	 */
	public static final Sequence<Long> SYSTEM_SEQUENCE_4F933C99_66DB_49DE_B739_4E6A9A4FB949 = new SequenceImpl<Long>("SYSTEM_SEQUENCE_4F933C99_66DB_49DE_B739_4E6A9A4FB949", Public.PUBLIC, org.jooq.impl.SQLDataType.BIGINT);

	/**
	 * The sequence <code>PUBLIC.SYSTEM_SEQUENCE_7006299B_85C3_4B4A_9BB8_43E4F93A0616</code>
	 */
	public static final Sequence<Long> SYSTEM_SEQUENCE_7006299B_85C3_4B4A_9BB8_43E4F93A0616 = new SequenceImpl<Long>("SYSTEM_SEQUENCE_7006299B_85C3_4B4A_9BB8_43E4F93A0616", Public.PUBLIC, org.jooq.impl.SQLDataType.BIGINT);

	/**
	 * The sequence <code>PUBLIC.SYSTEM_SEQUENCE_82AC0D61_45B6_4C47_8EB3_EE5ADFD67C02</code>
	 */
	public static final Sequence<Long> SYSTEM_SEQUENCE_82AC0D61_45B6_4C47_8EB3_EE5ADFD67C02 = new SequenceImpl<Long>("SYSTEM_SEQUENCE_82AC0D61_45B6_4C47_8EB3_EE5ADFD67C02", Public.PUBLIC, org.jooq.impl.SQLDataType.BIGINT);

	/**
	 * The sequence <code>PUBLIC.SYSTEM_SEQUENCE_8C720FD6_3DFD_449E_9971_70FF68DBE8D0</code>
	 */
	public static final Sequence<Long> SYSTEM_SEQUENCE_8C720FD6_3DFD_449E_9971_70FF68DBE8D0 = new SequenceImpl<Long>("SYSTEM_SEQUENCE_8C720FD6_3DFD_449E_9971_70FF68DBE8D0", Public.PUBLIC, org.jooq.impl.SQLDataType.BIGINT);

	/**
	 * The sequence <code>PUBLIC.SYSTEM_SEQUENCE_B871ADA2_73D1_4FFA_BC4B_204B1B08DF5C</code>
	 */
	public static final Sequence<Long> SYSTEM_SEQUENCE_B871ADA2_73D1_4FFA_BC4B_204B1B08DF5C = new SequenceImpl<Long>("SYSTEM_SEQUENCE_B871ADA2_73D1_4FFA_BC4B_204B1B08DF5C", Public.PUBLIC, org.jooq.impl.SQLDataType.BIGINT);

	/**
	 * The sequence <code>PUBLIC.SYSTEM_SEQUENCE_BD371766_83C2_435C_802D_CB5FEB93BFD2</code>
	 */
	public static final Sequence<Long> SYSTEM_SEQUENCE_BD371766_83C2_435C_802D_CB5FEB93BFD2 = new SequenceImpl<Long>("SYSTEM_SEQUENCE_BD371766_83C2_435C_802D_CB5FEB93BFD2", Public.PUBLIC, org.jooq.impl.SQLDataType.BIGINT);

	/**
	 * The sequence <code>PUBLIC.SYSTEM_SEQUENCE_C3DE3443_D0F8_4FFF_8173_F598C0A12C79</code>
	 */
	public static final Sequence<Long> SYSTEM_SEQUENCE_C3DE3443_D0F8_4FFF_8173_F598C0A12C79 = new SequenceImpl<Long>("SYSTEM_SEQUENCE_C3DE3443_D0F8_4FFF_8173_F598C0A12C79", Public.PUBLIC, org.jooq.impl.SQLDataType.BIGINT);

	/**
	 * The sequence <code>PUBLIC.SYSTEM_SEQUENCE_CE274E8E_D06A_41EB_8EB8_4B297CE6BF90</code>
	 */
	public static final Sequence<Long> SYSTEM_SEQUENCE_CE274E8E_D06A_41EB_8EB8_4B297CE6BF90 = new SequenceImpl<Long>("SYSTEM_SEQUENCE_CE274E8E_D06A_41EB_8EB8_4B297CE6BF90", Public.PUBLIC, org.jooq.impl.SQLDataType.BIGINT);

	/**
	 * The sequence <code>PUBLIC.SYSTEM_SEQUENCE_CEBB0BE3_1437_4503_AAD0_FDC995EE82D7</code>
	 */
	public static final Sequence<Long> SYSTEM_SEQUENCE_CEBB0BE3_1437_4503_AAD0_FDC995EE82D7 = new SequenceImpl<Long>("SYSTEM_SEQUENCE_CEBB0BE3_1437_4503_AAD0_FDC995EE82D7", Public.PUBLIC, org.jooq.impl.SQLDataType.BIGINT);

	/**
	 * The sequence <code>PUBLIC.SYSTEM_SEQUENCE_D84917F5_F32E_414D_AF2D_4A91A20417DA</code>
	 */
	public static final Sequence<Long> SYSTEM_SEQUENCE_D84917F5_F32E_414D_AF2D_4A91A20417DA = new SequenceImpl<Long>("SYSTEM_SEQUENCE_D84917F5_F32E_414D_AF2D_4A91A20417DA", Public.PUBLIC, org.jooq.impl.SQLDataType.BIGINT);
}
