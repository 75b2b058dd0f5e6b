package ai.branefen.bellevo;

import java.io.File;
import java.io.FileFilter;

/**
 * Directory-listing filter that accepts files whose names end with the given suffix.
 */
public final class NameSuffixFilter implements FileFilter {
  public final String suffix;

  public NameSuffixFilter(String suffix) {
    this.suffix = suffix;
  }

  @Override
  public boolean accept(File file) {
    return file.getName().endsWith(suffix);
  }
}
