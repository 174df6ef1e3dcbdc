/*
 * Loads a table of dialing prefixes and country names from the raw resource "dest" and answers
 * longest-prefix lookups on phone numbers. The constructor reads the whole resource and splits it
 * into CRLF-separated lines of tab-separated code and name. It keeps only rows where both values
 * are non-empty after trimming. If opening or reading fails, the table stays empty and every
 * lookup returns "".
 */
package com.bridano.android;

import android.content.Context;

import java.io.InputStream;
import java.util.Hashtable;

public class AreaCode
{
  /**
   * Keys are prefixes without '+' and values are country names. A later duplicate code replaces an
   * earlier one.
   */
  public Hashtable<String, String> mMap = new Hashtable<String, String>();

  //--------------------------------------------------------------------------
  public AreaCode(Context context)
  {
    // read area codes from a text file and add to the table
    InputStream in;
    
    try { in = context.getResources().openRawResource(R.raw.dest); }
    catch (Throwable t) 
    {
      Debug.log("AreaCodes() cannot open dest file: " + t.getMessage());
      return;
    }

    String data = "";

    try
    {
      byte buffer[] = new byte[1024];
      int bytes;
  
      // decoded once at the end, so a character split across two reads stays whole
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      while((bytes = in.read(buffer)) > 0)
        out.write(buffer, 0, bytes);
      data = out.toString("UTF-8");
  
      in.close();
    }
    catch(Throwable t) 
    {
      Debug.log("AreaCodes() cannot read dest file: " + t.getMessage());
      return;
    }

    String[] lines = data.split("\r\n");

    for (int l=0; l<lines.length; ++l)
    {
      // Columns beyond the second are ignored, and lines without a tab are skipped.
      String[] val = lines[l].split("\t");

      if (val.length > 1)
      {
        String area_code = val[0].trim();
        String country_name = val[1].trim();

        if (area_code.length() > 0 && country_name.length() > 0)
          mMap.put(area_code, country_name);
      }
    }
  }

  //--------------------------------------------------------------------------
  public String getAreaCode(String dst)
  {
    if (dst.startsWith("+")) dst = dst.substring(1);

    // Tries prefixes from longest to shortest and returns the first one found in the table. For
    // example, "+4420" checks "4420", "442", "44", then "4". An empty string or a lone "+" skips
    // the loop and returns "".
    for (int i = dst.length(); i > 0; --i)
    {
      String code = dst.substring(0, i);
      if (mMap.containsKey(code)) return code;
    }

    return "";
  }

  //--------------------------------------------------------------------------
  public String getCountry(String area_code)
  {
    // Unknown codes give an empty name. This includes "", which is never stored as a key.
    return mMap.containsKey(area_code) ? mMap.get(area_code) : "";
  }
}
