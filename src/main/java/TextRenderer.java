import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
   public static GameSprite[] fonts; 
   public static int fontIndex = 0; 
   public static byte[][] charWidths; 
   public static byte[][] baselines; 
   public static byte[][] charMap; 
   
   public static final void drawText(Graphics g, String str, int x, int y)
   {
      drawTextBuffer(g, new StringBuffer(str), x, y);
   }
      
	public static final void drawTextBuffer (Graphics g, StringBuffer text, int x, int y)
   {
      int cursorX = 0;
      // Glyphs are drawn by their centre reference pixel, so x moves by half a cell to keep the
      // left edge at x.
      x += fonts[fontIndex].width / 2;

      
      // Text that is clearly off screen is skipped; the 4 pixel margin allows for partial glyphs.
      if (y < -4)
        return;

      if (y > GameCanvas.screenHeight + 4)
        return;

      if (x > GameCanvas.screenWidth)
         return;

      cursorX = x;

      for (int i = 0; i < text.length(); i++)
      {
         // charMap is indexed by char code, so every character in the text must be within its
         // length.
         byte c = TextRenderer.charMap[TextRenderer.fontIndex][text.charAt(i)]; 
                    
         if (text.charAt(i) != ' ')
            if (c > 47) 
               TextRenderer.fonts[TextRenderer.fontIndex].draw(g, c, cursorX, y - 1 + TextRenderer.baselines[TextRenderer.fontIndex][c]); 
            else
               TextRenderer.fonts[TextRenderer.fontIndex].draw(g, c, cursorX, y + TextRenderer.baselines[TextRenderer.fontIndex][c]);

         // Spaces are not drawn but still advance by their mapped width plus 1 pixel spacing.
         cursorX += TextRenderer.charWidths[TextRenderer.fontIndex][c] + 1; 
      }      
	}
   
	/**
	 * Alignment 1 puts the right edge at x and 2 centres on x; any other value keeps left
	 * alignment.
	 */
	public static final void drawAlignedText(Graphics g, String str, int x, int y, int alignment)
	{
		if (alignment == 1)
			x -= measureText(str);

		if (alignment == 2)
		   x -= measureText(str) >> 1;
		
		drawText(g, str, x, y);
	}      


   public static final void drawAlignedTextBuffer(Graphics g, StringBuffer str, int x, int y, int alignment)
   {
      if (alignment == 1)
         x -= textWidth(str);

      if (alignment == 2)
         x -= textWidth(str) >> 1;

      drawTextBuffer(g, str, x, y);
   }
    
   public static final int measureText(String str)
   {
      return textWidth(new StringBuffer(str));
   }         

   public static final int textWidth(StringBuffer text)
	{   
		int width = 0;
		for (int i = 0; i < text.length(); i++)
			width += TextRenderer.charWidths[TextRenderer.fontIndex][charMap[TextRenderer.fontIndex][text.charAt(i)]] + 1; 
		// Removes the trailing spacing pixel; an empty text gives -1.
		width -= 1;
		return width;
	}

   /**
    * Splits on spaces to fit width pixels; a tilde forces a line break. At most 100 lines fit.
    */
   public static final String[] wrapText(String str, int width)
   {
   	String [] lines = new String[100];
   	
      int ie;    // position of next space in str
      int tie;   // position of next tilde in str
      int index; // start of the current word
      int wcnt;  // line counter
      
      boolean bb; 
      String candidate;
      
      index = 0; 
      wcnt = 0;
      String p = ""; 
      
      while (index < str.length())
         {
         	ie = str.indexOf(' ', index);  
            
            tie = str.indexOf('~', index); 

            // no more spaces: the rest of the text is the last word
            if (ie == -1)
               ie = str.length(); 

            bb = false; 
            
            if (tie != -1 && tie < ie) // a tilde ends this word and forces a line break
            {
               candidate = p + str.substring(index, tie);   // concatenate the word     
               ie = tie; 
               bb = true; 
             }
             else
            // concatenate the word
               candidate = p + str.substring(index, ie); 

            // A word wider than width on its own still becomes a line, and an empty first line may
            // be stored.
            if (measureText(candidate) >= width)
            {
               // the line is too long, time to wrap
               // save the line and start over on the next line
               lines[wcnt] = p;  
            
            wcnt++;
            
               // get the current word and set it as the first word in next iteration
               p = str.substring(index, ie); 
            }
            else
               {
               // continue concatenating words
               p = candidate;
               }
            // if there are more, add a space in the end
            if (ie != str.length()) 
               {
               if (bb)
                  {
                     lines[wcnt] = p;
                     
                     wcnt++;
                     p = ""; 
                     
                     }
               else
                  p = p + " "; 
                  // skip the separator
                  ie++;  
               }
               
            index = ie;  
         }

      lines[wcnt] = p;  
      wcnt++;  

      String [] wrapped = new String[wcnt];
      
      for (index = 0; index < wcnt; ++index)
         wrapped[index] = lines[index].trim();
      
      return wrapped;
   }   
}
