/*
 * Holds the characters-per-line table for thermal receipt printers, keyed by dot width (406, 408,
 * 576, 640, or any other width) and by whether font B is enabled. setLineChars rounds a request up
 * to the nearest allowed step. getFontSelect and getRightSideCharacterSpacing then look that
 * stored step up again to choose a font number and extra spacing, so lineChars must hold one of
 * the table values for those lookups to hit. getLineCharsList reports the same steps as text. Line
 * spacing is kept to 24 or 32 dots, and the lines-to-cut count is derived from it.
 */
package net.braronor.order;

import jpos.JposException;

public class PrinterFontESCThermal extends PrinterFontESC {

    /**
     * Dot spacing per printed line; it starts at 32 and setDotLineSpacing only ever stores 24 or
     * 32, so getRecLinesToPaperCut never divides by zero.
     */
    private int dotLineSpacing = 32;

    public PrinterFontESCThermal(int lineWidthDot,boolean capFontB) {
        super(lineWidthDot,capFontB);
        // Starts at the widest step that needs no font B for the width passed in. For example, 576
        // dots gives 48, which maps to font 0 with spacing 0. Any width not listed gets 69, the
        // top plain step of the fallback table.
        switch (lineWidthDot){
            case 406:
                lineChars = 33;
                break;
            case 408:
                lineChars = 34;
                break;
            case 576:
                lineChars = 48;
                break;
            case 640:
                lineChars = 53;
                break;
            default:
                lineChars = 69;
                break;
        }

    }

    @Override
    public void setLineChars(int lineChars ) throws JposException {
        if(406==this.getLineWidthDot()) {
            if (lineChars <= 25) this.lineChars = 25;
            else if (lineChars <= 27) this.lineChars = 27;
            else if (lineChars <= 29) this.lineChars = 29;
            else if (lineChars <= 31) this.lineChars = 31;
            else if (lineChars <= 33) this.lineChars = 33;
            else if(this.getCapFontB()==true) {
                // Font B adds three further steps above the plain maximum; without it, anything
                // past the plain maximum is illegal.
                if (lineChars <= 36) this.lineChars = 36;
                else if (lineChars <= 40) this.lineChars = 40;
                else if (lineChars <= 45) this.lineChars = 45;
                else throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL,
                            "This request is illegal because the specified number of line characters exceeds the maximum number possible.");
            } else throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL,
                    "This request is illegal because the specified number of line characters exceeds the maximum number possible.");
        } else if(408==this.getLineWidthDot()) {
            // Same ladder as 406 dots except that the plain maximum is 34 and the first font B
            // step is 37.
            if (lineChars <= 25) this.lineChars = 25;
            else if (lineChars <= 27) this.lineChars = 27;
            else if (lineChars <= 29) this.lineChars = 29;
            else if (lineChars <= 31) this.lineChars = 31;
            else if (lineChars <= 34) this.lineChars = 34;
            else if(this.getCapFontB()==true) {
                if (lineChars <= 37) this.lineChars = 37;
                else if (lineChars <= 40) this.lineChars = 40;
                else if (lineChars <= 45) this.lineChars = 45;
                else throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL,
                            "This request is illegal because the specified number of line characters exceeds the maximum number possible.");
            } else throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL,
                    "This request is illegal because the specified number of line characters exceeds the maximum number possible.");
        }else if(576==this.getLineWidthDot()) {
            // At 576 dots the plain steps run from 36 to 48 and font B extends them to 64; for
            // example, a request of 50 becomes 52.
            if (lineChars <= 36) this.lineChars = 36;
            else if (lineChars <= 38) this.lineChars = 38;
            else if (lineChars <= 41) this.lineChars = 41;
            else if (lineChars <= 44) this.lineChars = 44;
            else if (lineChars <= 48) this.lineChars = 48;
            else if(this.getCapFontB()==true) {
                if (lineChars <= 52) this.lineChars = 52;
                else if (lineChars <= 57) this.lineChars = 57;
                else if (lineChars <= 64) this.lineChars = 64;
                else throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL,
                            "This request is illegal because the specified number of line characters exceeds the maximum number possible.");
            } else throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL,
                    "This request is illegal because the specified number of line characters exceeds the maximum number possible.");
        }else if(640==this.getLineWidthDot()) {
            if (lineChars <= 40) this.lineChars = 40;
            else if (lineChars <= 42) this.lineChars = 42;
            else if (lineChars <= 45) this.lineChars = 45;
            else if (lineChars <= 49) this.lineChars = 49;
            else if (lineChars <= 53) this.lineChars = 53;
            else if(this.getCapFontB()==true) {
                if (lineChars <= 58) this.lineChars = 58;
                else if (lineChars <= 64) this.lineChars = 64;
                else if (lineChars <= 71) this.lineChars = 71;
                else throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL,
                            "This request is illegal because the specified number of line characters exceeds the maximum number possible.");
            } else throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL,
                    "This request is illegal because the specified number of line characters exceeds the maximum number possible.");
        }else {
            // Any other width uses seven plain steps up to 69 and font B steps up to 92.
            if (lineChars <= 46) this.lineChars = 46;
            else if (lineChars <= 48) this.lineChars = 48;
            else if (lineChars <= 52) this.lineChars = 52;
            else if (lineChars <= 55) this.lineChars = 55;
            else if (lineChars <= 59) this.lineChars = 59;
            else if (lineChars <= 64) this.lineChars = 64;
            else if (lineChars <= 69) this.lineChars = 69;
            else if(this.getCapFontB()==true) {
                if (lineChars <= 75) this.lineChars = 75;
                else if (lineChars <= 83) this.lineChars = 83;
                else if (lineChars <= 92) this.lineChars = 92;
                else throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL,
                            "This request is illegal because the specified number of line characters exceeds the maximum number possible.");
            } else throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL,
                    "This request is illegal because the specified number of line characters exceeds the maximum number possible.");
        }
    }

    @Override
    public String getLineCharsList() {
        if(406==this.getLineWidthDot()) {
            if(this.getCapFontB()==true) return "25,27,29,31,33,36,40,45";
            return "25,27,29,31,33";
        }else  if(408==this.getLineWidthDot()) {
            if(this.getCapFontB()==true) return "25,27,29,31,34,37,40,45";
            return "25,27,29,31,34";
        }else  if(576==this.getLineWidthDot()) {
            if(this.getCapFontB()==true) return "36,38,41,44,48,52,57,64";
            return "36,38,41,44,48";
        }else if(640==this.getLineWidthDot()) {
            if(this.getCapFontB()==true) return "40,42,45,49,53,58,64,71";
            return "40,42,45,49,53";
        }else {
            if(this.getCapFontB()==true) return "46,48,52,55,59,64,69,75,83,92";
            return "46,48,52,55,59,64,69";
        }
    }

    @Override
    public int getDotLineSpacing() {
        return dotLineSpacing;
    }

    @Override
    public void setDotLineSpacing(int lineSpace) {
        if(lineSpace<=24) dotLineSpacing = 24;
        else dotLineSpacing = 32;
    }

    @Override
    public int getRecLinesToPaperCut() {
        // Integer division: 120/32 gives 3 lines and 120/24 gives 5.
        return 120/dotLineSpacing;
    }

    @Override
    public byte getFontSelect() {
        if(this.getCapFontB()==true) {
            if(406==this.getLineWidthDot()) {
                switch(this.lineChars) {
                    case 25:case 27:case 29:case 31:case 33:return 0;
                    case 36:case 40:case 45:return 1;
                }
            }else if(408==this.getLineWidthDot()) {
                switch(this.lineChars) {
                    case 25:case 27:case 29:case 31:case 34:return 0;
                    case 37:case 40:case 45:return 1;
                }
            }else if(576==this.getLineWidthDot()) {
                switch(this.lineChars) {
                    case 36:case 38:case 41:case 44:case 48:return 0;
                    case 52:case 57:case 64:return 1;
                }
            }else if(640==this.getLineWidthDot()) {
                switch(this.lineChars) {
                    case 40:case 42:case 45:case 49:case 53:return 0;
                    case 58:case 64:case 71:return 1;
                }
            }else {
                switch(this.lineChars) {
                    case 46:case 48:case 52:case 55:case 59:case 64:case 69:return 0;
                    case 75:case 83:case 92:return 1;
                }
            }
        }
        return 0;
    }
    @Override
    public byte getRightSideCharacterSpacing() {
        if(406 == this.getLineWidthDot()) {
            switch(this.lineChars) {
                case 25:return 4;
                case 27:return 3;
                case 29:return 2;
                case 31:return 1;
                case 33:return 0;
                // The default branch returns only for font B steps while font B is on; otherwise
                // control leaves the switch and reaches the final return 0.
                default :
                    if(this.getCapFontB()==true) {
                        switch(this.lineChars) {
                            case 36:return 2;
                            case 40:return 1;
                            case 45:return 0;
                        }
                    }
            }
        }else if(408 == this.getLineWidthDot()) {
            switch(this.lineChars) {
                case 25:return 4;
                case 27:return 3;
                case 29:return 2;
                case 31:return 1;
                case 34:return 0;
                default :
                    if(this.getCapFontB()==true) {
                        switch(this.lineChars) {
                            case 37:return 2;
                            case 40:return 1;
                            case 45:return 0;
                        }
                    }
            }
        }else if(576 == this.getLineWidthDot()) {
            switch(this.lineChars) {
                case 36:return 4;
                case 38:return 3;
                case 41:return 2;
                case 44:return 1;
                case 48:return 0;
                default :
                    if(this.getCapFontB()==true) {
                        switch(this.lineChars) {
                            case 52:return 2;
                            case 57:return 1;
                            case 64:return 0;
                        }
                    }
            }
        }else if(640 == this.getLineWidthDot()) {
            switch(this.lineChars) {
                case 40:return 4;
                case 42:return 3;
                case 45:return 2;
                case 49:return 1;
                case 53:return 0;
                default :
                    if(this.getCapFontB()==true) {
                        switch(this.lineChars) {
                            case 58:return 2;
                            case 64:return 1;
                            case 71:return 0;
                        }
                    }
            }
        }else {
            // The fallback table has seven plain steps, so its spacing starts at 6 for 46 chars.
            switch(this.lineChars) {
                case 46:return 6;
                case 48:return 5;
                case 52:return 4;
                case 55:return 3;
                case 59:return 2;
                case 64:return 1;
                case 69:return 0;
                default :
                    if(this.getCapFontB()==true) {
                        switch(this.lineChars) {
                            case 75:return 2;
                            case 83:return 1;
                            case 92:return 0;
                        }
                    }
            }
        }
        return 0;
    }

}
