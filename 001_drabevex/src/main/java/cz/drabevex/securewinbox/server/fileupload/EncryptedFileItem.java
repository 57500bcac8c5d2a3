package cz.drabevex.securewinbox.server.fileupload;

import cz.drabevex.passwords.manager.EncryptedOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.fileupload.disk.DiskFileItem;

/**
 * {@link DiskFileItem} implementation which is able to encrypt the data temporary stored in the file cache during file
 * upload. Creates an encrypting output stream which encrypts the data while it's stored to the file cache during
 * upload.
 * 
 * 
 */
public class EncryptedFileItem extends DiskFileItem {

    private static final long serialVersionUID = -5482649477863785783L;

    /**
     * Transient, so the factory is not written when the item is serialized.
     */
    private final transient EncryptedDiskFileItemFactory factory;

    private byte[] iv;

    public EncryptedFileItem(String fieldName, String contentType, boolean isFormField, String fileName, int sizeThreshold, File repository,
            EncryptedDiskFileItemFactory factory) {
        super(fieldName, contentType, isFormField, fileName, sizeThreshold, repository);
        this.factory = factory;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Every write into the item's cache passes through the encrypting stream, whether it stays
        // in memory or goes to disk past sizeThreshold.
        EncryptedOutputStream encrypted = factory.encrypt(super.getOutputStream());
        iv = encrypted.getIv();
        return encrypted.getOutputStream();
    }

    /**
     * The IV the cached data is encrypted under; null before the output stream is opened.
     */
    public byte[] getIv() {
        return iv;
    }

}
