/*
 * Reads sprite sheet /id.dat and turns each frame into 16-bit ARGB 4444 pixels, drawn centred on a
 * point through Nokia DirectGraphics. The header gives frame count, flags, width and height; if
 * flag bit 0 is set a palette of ints follows, then one palette-index byte per pixel per frame.
 * palette is static, so a sheet stored without a palette is coloured with the one loaded last by
 * another sheet.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet 
{
  public static short[] palette;
  public int width, height, frameCount;
  public short[][] frames;
  /**
   * lock's class supplies getResourceAsStream for reading the sheet file.
   */
  public static Object lock = new Object();
  
  public SpriteSheet( int id )
  {
    int paletteSize = 0, fs;
    int celSize = 0;
    
    byte[][] tempFrames = null;
    
    try
    {
      DataInputStream dis = new DataInputStream( lock.getClass().getResourceAsStream( new StringBuffer().append("/").append(id).append(".dat").toString() ) );
      
      frameCount = dis.readByte();
      byte flags = dis.readByte();
      width = dis.readByte() & 0xFF;
      height = dis.readByte() & 0xFF;
      celSize = width * height;
      
      if( ( flags & 1 ) != 0 )
      {
        // The stored byte is the size minus one, so 255 gives 256 entries, enough for any index
        // byte.
        paletteSize = ( dis.readByte() & 0xFF ) + 1;
        
        palette = new short[ paletteSize ];
        
        for( int i = 0; i < paletteSize; i++ )
        {
          int rgba = dis.readInt();
          
          // Keeps the top nibble of each byte, e.g. 0xFF8040C0 gives a=F, r=8, g=4, b=C and packs
          // to 0xF84C.
          int a = ( rgba >> 28 ) & 0xF;
          int r = ( rgba >> 20 ) & 0xF;
          int g = ( rgba >> 12 ) & 0xF;
          int b = ( rgba >> 4 ) & 0xF;
          
          // pack the high nibbles as ARGB 4444 in a short
          
          palette[i] = ( short ) ( a << ( 4 * 3 ) | r << ( 4 * 2 ) | g << ( 4 * 1 ) | b );
        }
      }
      
      tempFrames = new byte[frameCount][];
      
      for( int i = 0; i < frameCount; i++ )
      {
        byte[] frameData = new byte[ celSize ];
        int left = frameData.length;
        
        // read may return fewer bytes than asked, so it loops until the frame buffer is full.
        while( left > 0 )
          left -=  dis.read( frameData, frameData.length - left, left );  
        
        tempFrames[i] = frameData;
      }
      
      dis.close();
    }
    catch( Exception e ) {}
    
    fs = frameCount;
    frames = new short[fs][];
    
    for( int i = 0; i < fs; i++ )
    {
      int j;
      short[] frame = new short[ celSize ];
      
      for( j = 0; j < celSize; j++ )
        frame[j] = palette[ tempFrames[i][j] & 0xFF ];
         
      frames[i] = frame;
    }
  }
  
  public final void drawFrameRotated( Graphics g, int frame, int x, int y, int transform )
  {
    // Bits 0-1 give quarter turns as degrees and bit 2 adds a horizontal flip.
    int trans = ( transform & 3 ) * 90;
    
    if( ( transform & 4 ) != 0 )
      trans |= DirectGraphics.FLIP_HORIZONTAL;
    
    DirectGraphics dg = DirectUtils.getDirectGraphics( g );
    
    // The top-left corner is moved by half the size, so x and y give the frame's centre.
    dg.drawPixels( frames[frame], true, 0, ( width ), x - ( width >> 1 ), y - ( height >> 1 ), ( width ), ( height ), trans, DirectGraphics.TYPE_USHORT_4444_ARGB );
  }
  
  public final void drawFrame( Graphics g, int frame, int x, int y )
  {
    DirectGraphics dg;

    dg = DirectUtils.getDirectGraphics( g );
    dg.drawPixels( frames[frame], true, 0, ( width ), x - ( width >> 1 ), y - ( height >> 1 ), ( width ), ( height ), 0, DirectGraphics.TYPE_USHORT_4444_ARGB );
  }
  
  public static final SpriteSheet load( int index )
  {
    return new SpriteSheet( index );
  }
}
