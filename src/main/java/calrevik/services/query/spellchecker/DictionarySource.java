/*
 * Holds a dictionary's name and file path; getFile and getCanonicalPath build a fresh File from
 * the current path on each call, so setPath affects later calls.
 */
package calrevik.services.query.spellchecker;

import java.io.File;
import java.io.IOException;

/*
	Dictionary source. Simple DTO.
*/

public class DictionarySource {

  private String name;

  private String path;

  public DictionarySource(String name, String path) {
    this.name = name;
    this.path = path;
  }

  public File getFile() {
    return new File(path);
  }

  public String getName() {
    return name;
  }

  public String getCanonicalPath() throws IOException {
    return new File(path).getCanonicalPath();
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPath(String path) {
    this.path = path;
  }

}
