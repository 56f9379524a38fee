// Stand-in for the thermal-printer library (not served): the charset the printer is set to,
// by its Java name and its ESC/POS code page number.
package com.dantsu.escposprinter;

public class EscPosCharsetEncoding {
    public final String name;
    public final int code;

    public EscPosCharsetEncoding(String name, int code) {
        this.name = name;
        this.code = code;
    }
}
