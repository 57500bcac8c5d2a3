package cz.drabevex.securewinbox.server.fileupload;

import cz.drabevex.passwords.core.AccessCode;
import cz.drabevex.passwords.core.ex.PasswordsException;
import cz.drabevex.passwords.manager.DecryptedBoxKey;
import cz.drabevex.passwords.manager.EncryptedOutputStream;
import cz.drabevex.passwords.manager.PasswordManager;
import cz.drabevex.securewinbox.db.schema.tables.pojos.User;

import java.io.OutputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

/**
 * {@link DiskFileItemFactory} which encrypts file parts of the multipart content with the safebox password makes it
 * possible for those files to get encrypted when uploaded to the safebox. The encryption is done by a custom
 * {@link DiskFileItem implementation}
 * 
 * 
 */
public class EncryptedDiskFileItemFactory extends DiskFileItemFactory {

    private final PasswordManager<Integer, Integer, User> passwordManager;
    private final Integer safeBoxId;
    private final AccessCode<User> accessCode;

    /**
     * Safebox id and access code are fixed per factory, so every encrypted item it creates uses
     * the same safebox password.
     */
    public EncryptedDiskFileItemFactory(PasswordManager<Integer, Integer, User> passwordManager, Integer safeBoxId,
            AccessCode<User> accessCode) {
        this.passwordManager = passwordManager;
        this.safeBoxId = safeBoxId;
        this.accessCode = accessCode;
    }

    @Override
    public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName) {
        FileItem fileItem = null;
        // Only the multipart field named "file" is encrypted. Every other field, form fields
        // included, is stored by the plain DiskFileItem.
        if ("file".equals(fieldName)) {
            fileItem = new EncryptedFileItem(fieldName, contentType, isFormField, fileName, getSizeThreshold(),
                getRepository(), this);
        } else {
            fileItem = super.createItem(fieldName, contentType, isFormField, fileName);
        }

        return fileItem;
    }

    /**
     * @param os {@link OutputStream} to which the encryption decorator will be added
     * @return the encrypting stream with the IV it encrypts under
     * @throws PasswordsException
     */
    EncryptedOutputStream encrypt(OutputStream os) throws PasswordsException {
        try (DecryptedBoxKey<Integer, User> boxKey = passwordManager.loadBoxKey(safeBoxId, accessCode)) {
            return this.passwordManager.encryptData(os, boxKey);
        }
    }
}
