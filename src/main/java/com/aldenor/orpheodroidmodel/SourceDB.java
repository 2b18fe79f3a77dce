package com.aldenor.orpheodroidmodel;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A downloaded source as persistence keeps it: its uri, the local file name and path, and the
 * declared size in bytes.
 */
@Root(name = "SourceDB")
public class SourceDB {

    @Attribute(name = "uri")
    private String uri;
    @Attribute(name = "fileName")
    private String fileName;
    @Attribute(name = "filePath")
    private String filePath;
    @Attribute(name = "filesize", required = false)
    private int filesize;

    SourceDB() {
    }

    public SourceDB(String uri, String fileName, String filePath, int filesize) {
        this.uri = uri;
        this.fileName = fileName;
        this.filePath = filePath;
        this.filesize = filesize;
    }

    public String getUri() { return uri; }
    public String getFileName() { return fileName; }
    public String getFilePath() { return filePath; }
    public int getFilesize() { return filesize; }
}
