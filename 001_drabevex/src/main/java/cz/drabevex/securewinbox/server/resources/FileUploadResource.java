/*
 * Plugs upload handling into AbstractFileUploadResource through three overrides. createFilePath
 * chooses the target path, and createHandler supplies a DefaultFileUploadHandler that checks
 * whether the file exists and writes the item to disk. handleExists only logs at debug level
 * before deferring to the base class. The upload directory is created in the constructor, and a
 * failure there is only logged as a warning.
 */
package cz.drabevex.securewinbox.server.resources;

import cz.drabevex.securewinbox.ex.AppException;
import cz.drabevex.securewinbox.utils.ResourceUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.fileupload.FileItem;
import org.restlet.Request;
import org.restlet.representation.Representation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File upload resource, uploaded files are stored into basePath directory.
 * If prefix is supplied then uploaded file name is prefixed.
 * If id attribute is supplied then uploaded file name is prefixed with it (separated by a dot).
 */
public class FileUploadResource extends AbstractFileUploadResource
{
  protected static final Logger log = LoggerFactory.getLogger(FileUploadResource.class);

  private final String basePath;
  private final String prefix;


  public FileUploadResource(String basePath) {
    this(basePath, null);
  }


  public FileUploadResource(String basePath, String prefix)
  {
    this.basePath = basePath;
    this.prefix = prefix;

    // mkdirs runs only when the directory is missing, and a failure is logged rather than thrown.
    File uploadPath = new File(basePath);
    if (!uploadPath.exists() && !uploadPath.mkdirs())
      log.warn("Failed to create upload directory '"+uploadPath.getAbsolutePath()+"'!");
  }


  @Override
  protected Representation handleExists(Path file, String callbackId)
  {
    log.debug("file {} already exists! (no overwrite parameter specified)", file);
    return super.handleExists(file, callbackId);
  }


  @Override
  protected Path createFilePath(Request req, String name) throws AppException
  {
    String id = ResourceUtil.stringAttr(req, "id", null);
    // The ID is added first and the prefix goes outside it: with prefix up_, ID 7 and a stripped
    // name a.txt, the file becomes up_7.a.txt under basePath.
    String fileName = stripPath(name);

    if (id != null)
      fileName = id+"."+fileName;

    if (prefix != null)
      fileName = prefix+fileName;

    return Paths.get(basePath, fileName);
  }


  @Override
  protected FileUploadHandler createHandler(Request req)
  {
    return new DefaultFileUploadHandler();
  }


  class DefaultFileUploadHandler extends FileUploadHandler
  {
    @Override
    public boolean exists(Request req, Path file)
    {
      return Files.exists(file);
    }

    @Override
    public void processFile(Request req, FileItem fi, Path file) throws Exception
    {
      log.trace("writing {}", file);
      fi.write(file.toFile());
    }
  }
}
