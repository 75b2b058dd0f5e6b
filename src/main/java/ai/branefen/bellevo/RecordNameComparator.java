package ai.branefen.bellevo;

import f2.m4;

import java.io.File;
import java.util.Comparator;

// Orders queue record files by file name.
public final class RecordNameComparator<T> implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return m4.a(((File) first).getName(), ((File) second).getName());
    }
}
