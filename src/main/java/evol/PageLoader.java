package evol;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PageLoader
   {
   public byte[][] pages;

   public PageLoader(String fileName, boolean single)
      {
      InputStream file=null;
      String path="/evol/dat/"+fileName;
      try
         {
         file=this.getClass().getResourceAsStream(path);
         }
      catch(RuntimeException re)
         {
         file=null;
         }

      try
         {
         // Only the first 3000 bytes of a resource are read, and the read loop stops when the
         // buffer is full.
         byte[] raw=new byte[3000];
         DataInputStream dis;
         dis=new DataInputStream(file);

         int read=0;
         int size=0;
         
         do
            {
            read=dis.read(raw, size, raw.length-size);
            // At end of stream read returns -1 and is still added, so size ends one below the byte
            // count. The single-page branch adds the one back when the loop ended there.
            size+=read;
            }
         while(read!=-1&&size<raw.length);
         
         dis.close();

         if(single)
            {
            int pageSize=(read==-1)?size+1:size;
            pages=new byte[1][pageSize];
            for(int i=0; i<pageSize; i++) pages[0][i]=raw[i];
            }

         else
            {
            // The page table is fixed at 94 entries, matching the scroll loop's count. A file with
            // more separators throws and is ignored.
            pages=new byte[94][];
            
            try
               {
               parsePages(raw, size);
               }
            catch(RuntimeException re)
               {
               }
            }
         }
      catch(IOException ioe)
         {
         }
      }

   // Splits the raw data into pages separated by byte 101; a second separator right after ends parsing
   private final void parsePages(final byte[] raw, int size)
      {
      byte check=0;
      int index=0;
      int last=0;
      int rawpos=0;
      do
         {
         check=raw[rawpos];
         
         if(check==101)
            {
            int len=rawpos-last;
            byte[] current=new byte[len];
            for(int j=0; j<len; j++)
               {
               current[j]=raw[j+last];
               }
            pages[index++]=current;
            last=++rawpos;

            // After a separator, a lowercase 'e' one byte further on ends parsing. Bytes after
            // that are not turned into pages.
            if(raw[rawpos+1]==(byte)'e') rawpos=raw.length;
            }
         else
            {
            rawpos++;
            }
         }
      while(rawpos<size);

      }
   }
