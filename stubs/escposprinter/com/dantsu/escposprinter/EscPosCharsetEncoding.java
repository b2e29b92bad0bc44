// Stand-in for com.dantsu.escposprinter.EscPosCharsetEncoding of the ESC/POS thermal printer library,
// which no package registry serves: a Java charset and the printer's number for the same code page.
package com.dantsu.escposprinter;

public class EscPosCharsetEncoding {
    private final String charsetName;
    private final byte[] charsetCommand;

    /**
     * charsetName: the Java charset the text is encoded with; escPosCharsetId: the code page
     * number the printer selects with ESC t n.
     */
    public EscPosCharsetEncoding(String charsetName, int escPosCharsetId) {
        this.charsetName = charsetName;
        this.charsetCommand = new byte[]{0x1B, 0x74, (byte) escPosCharsetId};
    }

    String getName() {
        return charsetName;
    }

    byte[] getCommand() {
        return charsetCommand;
    }
}
