/*
 * Immutable pair of a record template id and an image file name, both fixed at construction.
 */
package cz.drabevex.securewinbox.beans;

public class RecordTemplateInfo {

  private final String id;

  private final String imageFile;

  public RecordTemplateInfo(String id, String imageFile) {
    this.id = id;
    this.imageFile = imageFile;
  }

  public String getId() {
    return id;
  }

  public String getImageFile() {
    return imageFile;
  }

}
