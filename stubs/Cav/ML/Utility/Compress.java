/*
 * Stand-in for the dashboard's Cav.ML.Utility.Compress, with the one method PagerDuty calls.
 */
package Cav.ML.Utility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public class Compress
{
  /**
   * Gunzips data and returns it as text in charset, UTF-8 when charset is null. Data that isn't
   * gzip throws.
   */
  public static String decompress(byte[] data, String charset) throws IOException
  {
    try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data)))
    {
      return new String(in.readAllBytes(), charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset));
    }
  }
}
