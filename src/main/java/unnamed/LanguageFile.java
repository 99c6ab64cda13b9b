/*
 * Reads strings by index from a binary language resource: open checks the header and loads a table
 * of offsets, and readString reads entries forward through one stream, reopening the file to go
 * back. Position is tracked in currentIndex and currentOffset, and the last string read is cached.
 * reset keeps the file name, so a read after close reopens the same file.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class LanguageFile
{
  /**
   * Maps each entry index (Integer) to its byte offset (Short) in the string data.
   */
  private Hashtable offsets = new Hashtable();
  private DataInputStream stream;
  private String currentText = "";
  private String fileName = "";
  private int dataStart = -1;
  private int currentIndex = -1;
  private int currentOffset = -1;
  private short fileSize = 0;
  private short stringCount = 0;
  private byte templateCount = 0;
  private boolean loaded;

  private short firstTemplateIndex() { return (short) (this.stringCount - this.templateCount);
  }

  protected final boolean isLoaded() {
    return this.loaded;
  }

  protected final void open(String fileName)
    throws IOException
  {
    if (this.loaded) {
      return;
    }

    try
    {
      reset();
      InputStream is = Class.forName("unnamed.LanguageFile").getResourceAsStream(fileName);

      this.fileName = fileName;
      stream = new DataInputStream(is);

      int size = stream.available();

      // Sizes are kept in a short, so anything above 32767 bytes is refused.
      if (size > 32767) {
        throw new IOException("File is too big!");
      }

      this.fileSize = ((short)size);

      stream.readShort();

      String key = stream.readUTF();

      // The length check plus the indexOf check together require the key to equal %LNG exactly.
      if ((key == null) || (key.length() != "%LNG".length()) || (key.indexOf("%LNG") == -1)) {
        throw new IOException("Invalid file!");
      }

      stream.readShort();
      stream.readUTF();
      stream.readUTF();

      readIndex();

      this.loaded = true;
    } catch (ClassNotFoundException cnfe) {
      throw new IOException(cnfe.getMessage());
    }
  }

  protected final void close()
    throws IOException
  {
    if (stream != null) {
      stream.close();
    }

    this.stream = null;

    reset();

    this.loaded = false;
  }

  private void reset()
  {
    this.offsets.clear();
    this.stream = null;
    this.currentText = "";
    this.dataStart = -1;
    this.currentIndex = -1;
    this.currentOffset = -1;
  }

  private void readIndex() throws IOException
  {
    this.offsets = new Hashtable();

    stream.readShort();

    this.stringCount = stream.readShort();
    this.templateCount = stream.readByte();

    if (this.stringCount > 0) {
      for (int i = 0; i < this.stringCount; i++) {
        short offset = stream.readShort();
        this.offsets.put(new Integer(i), new Short(offset));
      }
    }

    // dataStart is the count of bytes read so far plus one; a 1000-byte file with 800 bytes left
    // gives 201.
    this.dataStart = (this.fileSize - stream.available() + 1);
  }

  protected final String getString(int id)
    throws IOException
  {
    // Public ids skip the first stringCount minus templateCount entries. For example, with 50
    // strings and 10 templates, id 0 maps to entry 40.
    return readString(firstTemplateIndex() + id);
  }

  protected final TemplateBuilder loadSubFile(int id)
    throws IOException
  {
    // open returns at once if the file is already loaded; the close afterwards leaves the stream
    // shut, so the next read reopens it.
    open(this.fileName);

    TemplateBuilder template = new TemplateBuilder(readString(firstTemplateIndex() + id));
    template.setLoader(this);

    close();

    return template;
  }

  protected final String readString(int id)
    throws IOException
  {
    String text = "";
    short length = -1;

    if (id == this.currentIndex)
    {
      return this.currentText;
    }

    if ((this.stream == null) || (!this.loaded))
    {
      open(this.fileName);
    }

    if (id >= this.stringCount)
    {
      throw new IOException("Id: " + id + "not exists!");
    }

    // A gap of 1 reads the next entry straight from the current position, a larger gap skips
    // forward, and a gap below 1 means going back, which reopens the file and skips from the
    // start.
    int gap = id - this.currentIndex;

    if (this.currentIndex != -1)
    {
      if (gap > 1)
      {
        skipTo(id);
      }
      else if (gap < 1)
      {
        close();
        open(this.fileName);
        skipTo(id);
      }

    }
    else if (id > 0)
    {
      skipTo(id);
    }

    Object current = this.offsets.get(new Integer(id));
    Object next = this.offsets.get(new Integer(id + 1));

    // The last entry runs to the end of the file; any other entry ends at the next offset, so
    // offsets 12 and 20 give 8 bytes, while an entry at offset 0 reads one byte more.
    if ((id == this.offsets.size() - 1) && (current != null))
    {
      short curOffset = ((Short)current).shortValue();
      length = (short)(this.fileSize - this.dataStart - curOffset);
    }
    else if ((current != null) && (next != null))
    {
      short curOffset = ((Short)current).shortValue();
      short nextOffset = ((Short)next).shortValue();
      length = (short)(nextOffset - curOffset);

      if (curOffset == 0)
      {
        length = (short)(length + 1);
      }

    }

    this.currentOffset += length;

    byte[] bytes = new byte[length];
    this.stream.readFully(bytes);

    text = new String(bytes, "UTF-8");

    this.currentIndex = id;
    this.currentText = text;

    return text;
  }

  private void skipTo(int id)
    throws IOException
  {
    boolean found = false;
    // target ends as the offset of entry id, because each index before id stores the offset of the
    // entry after it; from currentIndex 2 to id 5 it takes the offsets of entries 4 and then 5.
    int target = this.currentOffset;
    int max = this.offsets.size();

    for (int i = this.currentIndex + 1; (i < max) && (!found); i++)
    {
      if (id == i) {
        found = true;
      } else {
        Object obj = this.offsets.get(new Integer(i + 1));
        target = obj != null ? ((Short)obj).shortValue() : -1;
      }
    }

    this.stream.skip(target - this.currentOffset);
    this.currentOffset = target;
  }
}
