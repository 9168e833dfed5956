/*
 * Resolves integer resource ids to bytes, strings and int arrays, caching results by id in a
 * shared Hashtable. An id is served from the cache, from a chunk of a packed file read
 * sequentially, or from a classpath resource named by its hex low bits. openStream leaves dataSize
 * and lastChunk set for loadBytes, so loadBytes must read them right after its own openStream
 * call. readIndex must run first to fill the indirect-id table and the entry list that selectEntry
 * searches.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResourceCache {
   /**
    * Length of the cached array served by the last openStream call, or -1 when it came from
    * elsewhere.
    */
   private static int dataSize;
   /**
    * When set, each fetched entry is removed from the cache right away, so every request loads it
    * again.
    */
   public static boolean discardOnRead;
   private static int loadIndex;
   public static boolean loadPaused;
   private static int currentFile;
   /**
    * Bytes consumed so far from currentStream. It is compared with chunk offsets to decide whether
    * to skip forward or reopen the file.
    */
   private static int filePosition;
   private static int[] chunkIds;
   private static int[] chunkOffsets;
   private static DataInputStream currentStream;
   /**
    * Bytes of the last packed chunk read by openStream. loadBytes returns it without copying the
    * stream again.
    */
   private static byte[] lastChunk;
   private static byte[] copyBuffer = new byte[128];
   public static Hashtable cache = new Hashtable();
   public static String[] entryNames;
   public static String[] entryFiles;
   private static int[] entryFlags;
   public static int[] resourceIds;
   public static int selectedIndex;

   /**
    * Reads an int count and that many indirect ids, then an unsigned-byte entry count and, for
    * each entry, a name, a file string and an int of flags.
    */
   public static void readIndex() {
      try {
         DataInputStream in = openStream(538313207);
         resourceIds = new int[in.readInt()];

         for(int i = 0; i < resourceIds.length; ++i) {
            resourceIds[i] = in.readInt();
         }

         int count;
         entryNames = new String[count = in.readUnsignedByte()];
         entryFiles = new String[count];
         entryFlags = new int[count];

         for(int i = 0; i < count; ++i) {
            entryNames[i] = in.readUTF();
            entryFiles[i] = in.readUTF();
            entryFlags[i] = in.readInt();
         }

         in.close();
      } catch (IOException e) {
         return;
      }
   }

   /**
    * Sets selectedIndex to the first matching name, to 0 if none matches, or to -1 for "multi".
    * The cache is cleared because packed ids with file 255 resolve through the selected entry.
    */
   public static void selectEntry(String name) {
      selectedIndex = 0;
      if (!"multi".equals(name)) {
         for(int i = 0; i < entryNames.length; ++i) {
            if (entryNames[i].equals(name)) {
               selectedIndex = i;
               break;
            }
         }
      } else {
         selectedIndex = -1;
      }

      cache.clear();
   }

   public static byte[] loadBytes(int id) {
      // indirect ids point into the resource id table
      if ((id & 520093696) == 100663296) {
         id = resourceIds[id & 32767];
      }

      byte[] bytes = null;
      Integer key = new Integer(id);
      if (cache.get(key) instanceof byte[]) {
         bytes = (byte[])cache.get(key);
      }

      DataInputStream in;
      if (bytes == null && (in = openStream(id)) != null) {
         try {
            // A packed read already holds the chunk in memory, so the stream is only closed.
            if (lastChunk != null) {
               bytes = lastChunk;
               in.close();
            } else if (dataSize >= 0) {
               bytes = StreamUtil.readBytes(in, dataSize);
            } else {
               // A classpath stream has unknown length, so it is copied in 128-byte blocks until
               // end of stream.
               ByteArrayOutputStream out = new ByteArrayOutputStream();

               int read;
               while((read = in.read(copyBuffer)) != -1) {
                  out.write(copyBuffer, 0, read);
               }

               bytes = out.toByteArray();
               in.close();
               out.close();
            }

            if (bytes != null) {
               cache.put(key, bytes);
            }
         } catch (IOException e) {
         }
      }

      // The bytes just stored are dropped again from the cache but are still returned.
      if (discardOnRead) {
         cache.remove(key);
      }

      return bytes;
   }

   public static DataInputStream openStream(int id) {
      if ((id & 520093696) == 100663296) {
         id = resourceIds[id & 32767];
      }

      // These are reset on every call so a value from an earlier call cannot reach loadBytes.
      dataSize = -1;
      lastChunk = null;

      try {
         Integer key = new Integer(id);
         byte[] cached = null;
         if ((id & 520093696) != 16777216) {
            cached = (byte[])cache.get(key);
         }

         if (discardOnRead) {
            cache.remove(key);
         }

         if (cached != null) {
            dataSize = cached.length;
            return new DataInputStream(new ByteArrayInputStream(cached));
         }

         // packed resource: bits 16-23 select the pack file, the low bits the chunk
         if ((id & 536870912) != 0) {
            int file = id >>> 16 & 255;
            int chunkId = id & 32767;
            // File 255 takes its file number from the low 15 bits of the selected entry's flags.
            if (file == 255) {
               file = entryFlags[selectedIndex] & 32767;
            }

            if (file != currentFile) {
               loadChunk(file);
            }

            int index;
            for(index = 0; index < chunkIds.length && (chunkIds[index] & 32767) != chunkId; ++index) {
            }

            // chunkOffsets has one more entry than chunkIds, so the length is the next offset
            // minus this one: offsets 100 and 160 give 60 bytes.
            int offset = chunkOffsets[index];
            int length = chunkOffsets[index + 1] - offset;
            // The stream only moves forward. A chunk before the current position forces loadChunk
            // to reopen the file and reset filePosition to just past the header.
            if (offset < filePosition) {
               loadChunk(file);
            }

            int skip;
            if ((skip = offset - filePosition) > 0) {
               currentStream.skip(skip);
            }

            lastChunk = StreamUtil.readBytes(currentStream, length);
            DataInputStream chunkStream = new DataInputStream(new ByteArrayInputStream(lastChunk));
            filePosition += skip + length;
            return chunkStream;
         }

         String path = "/" + Integer.toHexString(id & 32767);
         InputStream resource;
         if ((resource = path.getClass().getResourceAsStream(path)) == null) {
            return null;
         }

         return new DataInputStream(resource);
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * Reopens the pack file with the given number through openStream and reads its header: an
    * unsigned short of flags, an unsigned short chunk count, an optional base id, then per chunk
    * an optional id and an offset, and a final int end offset. In the flags, 32768 means the ids
    * run sequentially from the base and 16384 means the offsets are ints.
    */
   private static void loadChunk(int file) {
      try {
         if (currentStream != null) {
            currentStream.close();
         }

         currentStream = openStream(currentFile = file & 32767);
         int header = currentStream.readUnsignedShort();
         boolean sequentialIds = (header & 32768) != 0;
         boolean wideOffsets = (header & 16384) != 0;
         int count;
         chunkIds = new int[count = currentStream.readUnsignedShort()];
         chunkOffsets = new int[count + 1];
         // Header bytes before the chunk data: 2 for the flags, 2 for the count, 2 per short
         // offset and 4 for the end offset. Three non-sequential chunks with short offsets give 4
         // + 6 + 4 plus 6 for the ids, 20 in all.
         filePosition = 4 + (count << 1) + 4;
         if (wideOffsets) {
            filePosition += count << 1;
         }

         int baseId = 0;
         if (sequentialIds) {
            baseId = currentStream.readUnsignedShort();
            filePosition += 2;
         }

         for(int i = 0; i < count; ++i) {
            if (sequentialIds) {
               chunkIds[i] = baseId + i;
            } else {
               chunkIds[i] = currentStream.readUnsignedShort();
               filePosition += 2;
            }

            // Tags each id with the file number and pack bit so it works as a full resource id.
            // Lookups mask with 32767, so the tag does not affect matching.
            chunkIds[i] |= currentFile << 16 | 536870912;
            chunkOffsets[i] = wideOffsets ? currentStream.readInt() : currentStream.readUnsignedShort();
         }

         chunkOffsets[count] = currentStream.readInt();
      } catch (IOException e) {
         return;
      }
   }

   /**
    * Ids 0 and 32767 give null. A cached String is returned as is; otherwise the cached or loaded
    * bytes are decoded as UTF-8, and the string replaces the byte entry in the cache unless
    * discardOnRead is set. Any exception, including null bytes, returns null.
    */
   public static String getString(int id) {
      if (id != 0 && id != 32767) {
         try {
            byte[] bytes = null;
            Integer key = new Integer(id);
            Object cached;
            if ((cached = cache.get(key)) instanceof String) {
               return (String)cached;
            } else {
               if ((bytes = (byte[])cached) == null) {
                  bytes = loadBytes(id);
               }

               String text = new String(bytes, "UTF-8");
               if (discardOnRead) {
                  cache.remove(key);
               } else {
                  cache.put(key, text);
               }

               return text;
            }
         } catch (Exception e) {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * One id class reads an unsigned-short count followed by that many ints. Another loads a pack
    * header and returns its tagged chunk ids. Any other id, or a read failure in the first class,
    * yields a one-element array holding the id.
    */
   public static int[] getIntArray(int id) {
      if ((id & 520093696) == 83886080) {
         try {
            DataInputStream in;
            int[] values = new int[(in = openStream(id)).readUnsignedShort()];

            for(int i = 0; i < values.length; ++i) {
               values[i] = in.readInt();
            }

            in.close();
            return values;
         } catch (IOException e) {
         }
      }

      if ((id & 520093696) == 134217728) {
         loadChunk(id);
         return chunkIds;
      } else {
         return new int[]{id};
      }
   }

   /**
    * loadIndex is static so loading progress can be read from elsewhere. Before each item, the
    * loop waits in 100 ms sleeps while loadPaused is set.
    */
   public static byte[][] loadAll(int[] ids) {
      byte[][] result = new byte[ids.length][];

      loadIndex = 0;

      while(loadIndex < ids.length) {
         while(loadPaused) {
            RandomUtil.sleep(100L);
         }

         result[loadIndex] = loadBytes(ids[loadIndex]);
         ++loadIndex;
      }

      return result;
   }

   public static void evictAll(int[] ids) {
      for(int i = 0; i < ids.length; ++i) {
         // Ids with bit 1073741824 set stay in the cache.
         if ((ids[i] & 1073741824) == 0) {
            evict(ids[i]);
         }
      }

   }

   public static void evict(int id) {
      cache.remove(new Integer(id));
   }
}
