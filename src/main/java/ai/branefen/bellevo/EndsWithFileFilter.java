/*
 * Accepts files whose name (not the full path) ends with the given suffix, using a case-sensitive
 * comparison.
 */
package ai.branefen.bellevo;

import java.io.File;
import java.io.FileFilter;

public final class EndsWithFileFilter implements FileFilter {
    public final String suffix;

    public EndsWithFileFilter(String suffix) {
        this.suffix = suffix;
    }

    @Override // java.io.FileFilter
    public final boolean accept(File file) {
        String name = file.getName();
        return name.endsWith(this.suffix);
    }
}
