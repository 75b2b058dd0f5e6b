package ai.branefen.bellevo;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts files whose names end with the sidecar suffix selected by kind
 * (.recording.json, .shared.json, .capture.json, otherwise .source-tree.json).
 */
public final class SuffixFileFilter implements FileFilter {
  public final int kind;

  public SuffixFileFilter(int kind) {
    this.kind = kind;
  }

  @Override
  public boolean accept(File file) {
    // Any kind other than 0–2 selects .source-tree.json.
    switch (kind) {
      // Only the name is checked, so a directory with a matching name is also accepted.
      case 0:
        return file.getName().endsWith(".recording.json");
      case 1:
        return file.getName().endsWith(".shared.json");
      case 2:
        return file.getName().endsWith(".capture.json");
      default:
        return file.getName().endsWith(".source-tree.json");
    }
  }
}
