/*
 * Loads a sheet of frame images from one resource and draws single frames clipped to the visible
 * screen area. load reads a header holding a frame count and count + 1 offsets, then decodes each
 * byte range between adjacent offsets into a frame. It does nothing while frame 0 is loaded, and
 * it reloads after unload clears the frames. Read and decode errors are printed rather than
 * thrown, so a frame that fails stays null.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ImageSheet {

    private String resourceName;
    Image[] frames = null;
    int width;
    int height;
    int columns;
    int rows;
    /**
     * Open only during load; it is closed and dropped in the finally block.
     */
    private InputStream stream;
    /**
     * Chunk i spans offsets[i] to offsets[i + 1], but only the difference is used, because chunks
     * are read in order straight after the header.
     */
    private int[] offsets;

    /**
     * Sizes the frame array as columnCount * rowCount.
     */
    ImageSheet(String name, int columnCount, int rowCount) {
        resourceName = name;
        frames = new Image[columnCount * rowCount];
        columns = columnCount;
        rows = rowCount;
    }

    /**
     * Frame count is frameCount, independent of columns times rows.
     */
    ImageSheet(String name, int columnCount, int rowCount, int frameCount) {
        resourceName = name;
        frames = new Image[frameCount];
        columns = columnCount;
        rows = rowCount;
    }

    void unload() {
        System.out.println("delete " + resourceName);
        for (int i = 0; i < frames.length; i++) {
            frames[i] = null;
        }
    }

    void drawFrame(Graphics g, int frame, int left, int top) {
        if (frames[frame] == null) {
            return;
        }
        // setClip replaces any clip the caller set; an overhang past the left or top edge moves
        // that clip edge to 0 and shrinks it, so left -10 with a frame width of 32 clips from x 0
        // with width 22.
        if (left >= 0 && top >= 0) {
            g.setClip(left,top,frames[frame].getWidth(),frames[frame].getHeight());
        } else {
            int x = left;
            int y = top;
            int ww = frames[frame].getWidth();
            int hh = frames[frame].getHeight();
            if (left < 0) {
               ww += left;
               x = 0;
            } 
            if (top < 0) {
               hh += top;
               y = 0;
            }
            g.setClip(x,y,ww,hh);
        }
        g.drawImage(frames[frame], left, top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same clipping as drawFrame, but clipRect intersects with the caller's current clip instead
     * of replacing it.
     */
    void drawFrameClipped(Graphics g, int frame, int left, int top) {
        if (left >= 0 && top >= 0) {
            g.clipRect(left,top,frames[frame].getWidth(),frames[frame].getHeight());
        } else {
            int x = left;
            int y = top;
            int ww = frames[frame].getWidth();
            int hh = frames[frame].getHeight();
            if (left < 0) {
               ww += left;
               x = 0;
            } 
            if (top < 0) {
               hh += top;
               y = 0;
            }
            g.clipRect(x,y,ww,hh);
        }
        g.drawImage(frames[frame], left, top, Graphics.TOP | Graphics.LEFT);
    }

    public void load() {
        if (frames[0] != null) {
            return;
        }
        try {
            stream = getClass().getResourceAsStream(resourceName + ".msr");
            // header: frame count, then count + 1 byte offsets
            int n = readInt();
            offsets = new int[n + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = readInt();
            }

            // Runs once per adjacent offset pair, so n times; a frame that fails to decode stays
            // null and the loop goes on to the next.
            for (int j = 0; j < -1 + offsets.length; j++) {
                byte[] data = readChunk(j);
                try {
                    frames[j] = Image.createImage(data, 0, data.length);
               } catch (Exception e) {
                  System.out.println("loadImage:" + resourceName + "," + j);
                  e.printStackTrace();
               }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
               e.printStackTrace();
            }
            stream = null;
        }
        // A sheet with no readable frame 0 stays empty, 0 by 0, and draws nothing.
        if (frames[0] != null) {
            width = frames[0].getWidth();
            height = frames[0].getHeight();
        }
    }

    private byte[] readChunk(int i) {
        // The length is the gap between adjacent offsets: offsets 8 and 108 give a 100-byte chunk.
        byte[] data = new byte[offsets[i + 1] - offsets[i]];
        try {
           data = readFully(data);
        } catch (Exception e) {
           System.out.println("==" + e);
        }
        return data;
    }

    private byte[] readFully(byte[] data) {
       try {
            int j = 0;
            int k;
            do {
                // read may return fewer bytes than asked, so the loop continues until the array is
                // full or the stream ends; at the end the unread tail stays zero.
                k = stream.read(data, j, data.length - j);
                j += k;
            } while (k != -1 && j < data.length);
            return data;
       } catch (Exception e) {
           System.out.println("==" + e);
           return data;
       }
   }

    // little-endian 32-bit int
    private int readInt()
            throws Exception {
        byte[] data = new byte[4];
        data = readFully(data);
        // Masking with 255 stops sign extension of Java's signed bytes: the bytes 16, 1, 0, 0 give
        // 16 + 256 = 272.
        int i = (data[0] & 255) + ((data[1] & 255) << 8) + ((data[2] & 255) << 16) + ((data[3] & 255) << 24);
        data = null;
        return i;
    }
}
