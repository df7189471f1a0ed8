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
    private InputStream stream;
    private int[] offsets;

    ImageSheet(String s, int i, int j) {
        resourceName = s;
        frames = new Image[i * j];
        columns = i;
        rows = j;
    }

    /**
     * Frame count is n, independent of columns times rows.
     */
    ImageSheet(String s, int i, int j, int n) {
        resourceName = s;
        frames = new Image[n];
        columns = i;
        rows = j;
    }

    /**
     * Clearing frame 0 lets load() read the sheet again.
     */
    void unload() {
        System.out.println("delete " + resourceName);
        for (int i = 0; i < frames.length; i++) {
            frames[i] = null;
        }
    }

    void drawFrame(Graphics g, int i, int j, int k) {
        // Frames that failed to decode stay null and are skipped.
        if (frames[i] == null) {
            return;
        }
        // With a negative position the clip starts at 0 and shrinks by the overhang, so x = -10 on
        // a 32-wide frame clips to x 0, width 22.
        if (j >= 0 && k >= 0) {
            g.setClip(j,k,frames[i].getWidth(),frames[i].getHeight());
        } else {
            int x = j;
            int y = k;
            int ww = frames[i].getWidth();
            int hh = frames[i].getHeight();
            if (j < 0) {
               ww += j;
               x = 0;
            } 
            if (k < 0) {
               hh += k;
               y = 0;
            }
            g.setClip(x,y,ww,hh);
        }
        // Anchor 20 is TOP | LEFT.
        g.drawImage(frames[i], j, k, 20);
    }

    /**
     * Intersects with the current clip instead of replacing it, and has no null check.
     */
    void drawFrameClipped(Graphics g, int i, int j, int k) {
        if (j >= 0 && k >= 0) {
            g.clipRect(j,k,frames[i].getWidth(),frames[i].getHeight());
        } else {
            int x = j;
            int y = k;
            int ww = frames[i].getWidth();
            int hh = frames[i].getHeight();
            if (j < 0) {
               ww += j;
               x = 0;
            } 
            if (k < 0) {
               hh += k;
               y = 0;
            }
            g.clipRect(x,y,ww,hh);
        }
        g.drawImage(frames[i], j, k, 20);
    }

    public void load() {
        // Frame 0 marks the sheet as loaded, so repeated calls do nothing.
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

            // Offsets only give chunk lengths; chunks are read in order, so they must follow the
            // header back to back. Offsets {0, 100, 250} give frames of 100 and 150 bytes.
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
            // read may return fewer bytes than asked, so keep reading until the buffer is full or
            // the stream ends.
            do {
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
        // Masking with 255 undoes sign extension; bytes 16, 0, 0, 0 give 16.
        int i = (data[0] & 255) + ((data[1] & 255) << 8) + ((data[2] & 255) << 16) + ((data[3] & 255) << 24);
        data = null;
        return i;
    }
}
