package cz.drabevex.libs.config;

import java.io.File;

/**
 * Files kept in a folder (or in a subfolder named after the value's key). With mustExist a
 * name is accepted only when that file is there.
 */
public class DirFileProvider implements FileProvider {

	private final File dir;
	private final boolean mustExist;

	public DirFileProvider(String dir) {
		this(dir, null, false);
	}

	public DirFileProvider(String dir, String subDir, boolean mustExist) {
		this.dir = subDir == null ? new File(dir) : new File(dir, subDir);
		this.mustExist = mustExist;
	}

	public File getDir() {
		return dir;
	}

	public File getFile(String name) {
		return new File(dir, name);
	}

	@Override
	public boolean exists(ConfigSection cs, String name) {
		return !mustExist || getFile(name).isFile();
	}
}
