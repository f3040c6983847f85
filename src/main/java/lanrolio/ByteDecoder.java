package lanrolio;

import com.google.zxing.NotFoundException;

import java.util.HashMap;
import java.util.Map;

/**
 * Splits a decoded segment into GS1 element strings: each application identifier (AI) is looked up
 * by its leading digits and printed in parentheses before its data, e.g. "0112345678901234" gives
 * "(01)12345678901234". A fixed-length field takes exactly its length; a variable-length field
 * takes up to its maximum, or the rest of the segment (its FNC1 ended the segment).
 */
public final class ByteDecoder {

  // prefix -> {AI length, 1 if variable else 0, data length (fixed) or maximum (variable)}
  private static final Map<String, int[]> FIELDS = new HashMap<>();

  private static void fixed(int aiLength, int length, String... prefixes) {
    for (String p : prefixes) {
      FIELDS.put(p, new int[] {aiLength, 0, length});
    }
  }

  private static void variable(int aiLength, int max, String... prefixes) {
    for (String p : prefixes) {
      FIELDS.put(p, new int[] {aiLength, 1, max});
    }
  }

  static {
    // two-digit AIs
    fixed(2, 18, "00");
    fixed(2, 14, "01", "02");
    fixed(2, 6, "11", "12", "13", "15", "16", "17");
    fixed(2, 2, "20");
    variable(2, 20, "10", "21");
    variable(2, 29, "22");
    variable(2, 8, "30", "37");
    variable(2, 30, "90", "91", "92", "93", "94", "95", "96", "97", "98", "99");
    // three-digit AIs
    variable(3, 28, "235");
    variable(3, 30, "240", "241", "250", "251", "253", "400", "401", "403");
    variable(3, 6, "242");
    variable(3, 20, "243", "254", "420", "710", "711", "712", "713", "714", "715");
    variable(3, 25, "255");
    fixed(3, 17, "402");
    fixed(3, 13, "410", "411", "412", "413", "414", "415", "416", "417");
    variable(3, 12, "421");
    fixed(3, 3, "422", "424", "426");
    variable(3, 15, "423", "425");
    variable(3, 3, "427");
    // four-digit AIs whose last digit is a decimal point position, keyed by their first three
    fixed(4, 6, "310", "311", "312", "313", "314", "315", "316", "320", "321", "322", "323", "324",
        "325", "326", "327", "328", "329", "330", "331", "332", "333", "334", "335", "336", "337",
        "340", "341", "342", "343", "344", "345", "346", "347", "348", "349", "350", "351", "352",
        "353", "354", "355", "356", "357", "360", "361", "362", "363", "364", "365", "366", "367",
        "368", "369", "395");
    variable(4, 15, "390", "392");
    variable(4, 18, "391", "393");
    fixed(4, 4, "394");
    variable(4, 30, "703", "723");
    // other four-digit AIs
    variable(4, 35, "4300", "4301", "4302", "4303", "4304", "4305", "4306", "4310", "4311",
        "4312", "4313", "4314", "4315", "4316");
    variable(4, 70, "4308", "4320");
    fixed(4, 13, "7001");
    variable(4, 30, "7002", "7023", "8003", "8004", "8010");
    fixed(4, 10, "7003");
    variable(4, 4, "7004");
    variable(4, 12, "7005", "7007", "8008", "8011");
    fixed(4, 6, "7006", "8005");
    variable(4, 3, "7008");
    variable(4, 10, "7009", "7011", "8019");
    variable(4, 2, "7010");
    variable(4, 20, "7020", "7021", "7022", "7240", "8002", "8012");
    fixed(4, 4, "7040", "8111");
    fixed(4, 14, "8001");
    fixed(4, 18, "8006", "8017", "8018", "8026");
    variable(4, 34, "8007");
    variable(4, 50, "8009");
    variable(4, 25, "8013", "8020");
    variable(4, 70, "8110", "8112", "8200");
  }

  private ByteDecoder() {
  }

  /**
   * Returns the element strings of raw, or null when raw is empty. An unknown AI, or a
   * fixed-length field cut short, throws NotFoundException.
   */
  public static String decode(String raw) throws NotFoundException {
    if (raw.isEmpty()) {
      return null;
    }
    StringBuilder out = new StringBuilder();
    int pos = 0;
    while (pos < raw.length()) {
      int[] field = null;
      for (int k = 2; k <= 4 && field == null && pos + k <= raw.length(); k++) {
        field = FIELDS.get(raw.substring(pos, pos + k));
      }
      if (field == null) {
        throw NotFoundException.getNotFoundInstance();
      }
      int aiEnd = pos + field[0];
      if (aiEnd > raw.length()) {
        throw NotFoundException.getNotFoundInstance();
      }
      int dataEnd;
      if (field[1] == 0) {
        dataEnd = aiEnd + field[2];
        if (dataEnd > raw.length()) {
          throw NotFoundException.getNotFoundInstance();
        }
      } else {
        dataEnd = Math.min(aiEnd + field[2], raw.length());
      }
      out.append('(').append(raw, pos, aiEnd).append(')').append(raw, aiEnd, dataEnd);
      pos = dataEnd;
    }
    return out.toString();
  }
}
