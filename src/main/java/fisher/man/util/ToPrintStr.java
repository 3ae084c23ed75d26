package fisher.man.util;

public class ToPrintStr {

    /**
     * Renders len bytes of data from off as hex pairs, 16 to a line.
     */
    public static String toHexString(byte[] data, int off, int len){
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < len; i++){
            if(i > 0){
                // A newline goes before every 16th byte and a space before the others, so nothing
                // trails. 17 bytes make two lines.
                sb.append(i % 16 == 0 ? "\n" : " ");
            }
            sb.append(String.format("%02X", data[off + i] & 0xFF));
        }
        return sb.toString();
    }
}
