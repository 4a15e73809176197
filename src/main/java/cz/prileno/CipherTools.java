/*
 * Provides a screen of text conversion tools: ROT-13, Morse encoding and decoding with normal or
 * swapped symbols, conversion between Roman and Arabic numerals, conversion between binary, octal,
 * decimal and hexadecimal, and a dialog that shows bundled code tables. onCreateView inflates the
 * layout, stores the source and result text views in fields, and attaches a listener to each
 * button and to the base spinner. Every conversion reads the current source text, works on a local
 * copy and writes its output into the result view. The conversions share no other state, so they
 * may run in any order once onCreateView has stored the views.
 */
package cz.prileno;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.prileno.utils.FormatUtils;

import java.util.Locale;

public class CipherTools extends Fragment {

    /**
     * Assigned in onCreateView. Every conversion reads textSource and overwrites textResult, so
     * none of them may run before the view is created.
     */
    private TextView textSource = null, textResult = null;
    /**
     * Kept as a field so the selection listener can reset it to the first entry after each
     * conversion.
     */
    private Spinner numFormat = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout without attaching it to the container, because the fragment framework
     * attaches the returned view itself. It then wires each control to its conversion.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.cipher_tools, container, false);

        textSource = v.findViewById(R.id.text_source);
        textResult = v.findViewById(R.id.text_result);

        // Button 1 - ROT-13
        Button btnRot13 = v.findViewById(R.id.button1);
        btnRot13.setOnClickListener(view -> doRot13());

        // Button 2 - Morse Code
        Button btnMorse = v.findViewById(R.id.button2);
        btnMorse.setOnClickListener(view -> doMorse());

        // Button 3 - Morse Code with swapped dot and dash
        Button btnMorseCZ = v.findViewById(R.id.button3);
        // Passes '.' as the dash and '-' as the dot. Encoding therefore writes each dot as '-' and
        // each dash as '.', and decoding reads '.' as a dash.
        btnMorseCZ.setOnClickListener(view -> doMorse('.', '-'));

        // Button 4 - Roman
        Button btnRoman = v.findViewById(R.id.button4);
        btnRoman.setOnClickListener(view -> doRoman());

        // Button 5 - code tables page
        Button btnAlphabet = v.findViewById(R.id.button5);
        btnAlphabet.setOnClickListener(view -> doAlphabet());

        // Spinner - Numeric Systems
        numFormat = v.findViewById(R.id.spFormat);
        // Picking positions 1 to 4 runs the base conversion at once; no separate button starts it.
        numFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(android.R.color.black));
                    // Position 0 maps to no base and returns at once, so only positions 1 to 4
                    // produce output.
                    doNumFormat(position);
                    // Putting the spinner back on position 0 lets the same base be picked again.
                    // Any callback this causes with position 0 does nothing in doNumFormat.
                    numFormat.setSelection(0);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // nothing to do
            }
        });

        return v;
    }

    // ROT-13
    private void doRot13() {

        String txtIn = textSource.getText().toString();

        textResult.setText(FormatUtils.rot13(txtIn));
    }

    // Numeric Systems
    private void doNumFormat(int position) {

        // Reads the source as a number in the base chosen by the spinner position and writes it in
        // the other three bases, one labelled line each. Example with position 4 (hex) and input
        // 1F: decnum becomes 1, then 1*16+15 = 31. The output is Bin: 1 1111, Oct: 37 and Dec: 31,
        // with no Hex line because hex is the input base.
        StringBuffer sb = new StringBuffer();
        int base = 0;
        long decnum = 0;

        switch (position) {
            case 1: // if binary
                base = 2;
                break;
            case 2: // if octal
                base = 8;
                break;
            case 3: // if decimal
                base = 10;
                break;
            case 4: // if hexadecimal
                base = 16;
                break;
            default:
                return;
        }

        // Trimming drops surrounding spaces, and upper-casing lets lowercase a-f pass the hex
        // check. An empty string skips the loop and leaves decnum at 0.
        String txtIn = textSource.getText().toString().trim().toUpperCase(Locale.getDefault());

        for (int i = 0; i < txtIn.length(); i++) {
            char c = txtIn.charAt(i);

            // A character that is not a digit of the chosen base stops the conversion and shows
            // Error instead of partial output.
            if ((base == 2 && c != '0' && c != '1') ||
                    (base == 8 && (c < '0' || c > '7')) ||
                    (base == 10 && (c < '0' || c > '9')) ||
                    (base == 16 && ((c < '0' || c > '9') && (c < 'A' || c > 'F')))) {
                textResult.setText("Error");
                return;
            }
            // Digits 0-9 give 0-9 and letters A-F give 10-15. The check above already limits
            // letters to hex input.
            int val = c >= '0' && c <= '9' ? c - '0' : 0;
            if (c >= 'A' && c <= 'F') {
                val = c - 'A' + 10;
            }

            decnum = decnum * base + val; // every loop replace digit by decimal
        }

        // Each output block is skipped for the input's own base, so a successful conversion always
        // writes exactly three lines.
        if (base != 2) { // decnum to binary

            StringBuilder sbBin = new StringBuilder();
            long num = decnum;
            int i = 0;

            // Bits are appended lowest first and the builder is reversed afterwards. A space after
            // every fourth bit groups the digits in fours counted from the right. The do-while
            // makes 0 print as a single 0.
            do {
                sbBin.append(((num & 1) > 0) ? '1' : '0');
                num >>= 1;

                // spacer for better readability of the output
                i++;
                if (i == 4) {
                    sbBin.append(' ');
                    i = 0;
                }
            } while (num > 0);

            sb.append(String.format("Bin: %s", sbBin.reverse()));
            sb.append("\n");
        }
        if (base != 8) { // decnum to octal
            // %o and %X format the same long directly; only the binary form needs the manual loop.
            sb.append(String.format("Oct: %o", decnum));
            sb.append("\n");
        }
        if (base != 10) { // decnum to decimal
            sb.append(String.format(Locale.getDefault(),"Dec: %d", decnum));
            sb.append("\n");
        }
        if (base != 16) { // decnum to hexadecimal
            sb.append(String.format(Locale.getDefault(),"Hex: %X", decnum));
            sb.append("\n");
        }

        textResult.setText(sb);
    }

    // Morse Code
    private void doMorse() {

        // Uses the normal symbols: '-' for dash and '.' for dot.
        doMorse('-', '.');
    }

    /**
     * Decodes the source if it holds only '.', '-', '/' and spaces, and encodes it otherwise. dash
     * and dot are the characters read as, or written for, the two Morse elements. Decoding walks a
     * binary tree of letters: mCode is the node reached so far and idx is the number of symbols
     * read for the current letter.
     */
    private void doMorse(char dash, char dot) {

        String txtIn = textSource.getText().toString().toUpperCase(Locale.getDefault());
        StringBuffer stSb = new StringBuffer();
        // mCode starts as a space. That space is the value written when a separator arrives with
        // no symbols before it.
        char cIn, cLast = 0x20;
        int mCode = cLast, idx = 0;
        boolean bMorse = true;

        // check if source string is morse
        for (int i = 0; i < txtIn.length(); i++)
            if (!(txtIn.charAt(i) == '.' || (txtIn.charAt(i) == '-' || txtIn.charAt(i) == '/' || txtIn.charAt(i) == 0x20)))
                bMorse = false;

        // Any source made only of these characters, even plain punctuation, is decoded. An empty
        // source is decoded too and yields a single space from the final append.
        if (bMorse) {

            for (int i = 0; i < txtIn.length(); i++) {

                // Example with the default symbols on .-//-: '.' gives E and '-' moves E to A. The
                // first '/' writes A. The second '/' has idx 0 and writes the space held in mCode.
                // Then '-' gives T, which the append after the loop writes, so the result is A T.
                cIn = txtIn.charAt(i);

                // A space with no symbols before it is skipped.
                if (cIn == 0x20 && idx == 0)
                    continue;

                // '/' or a space ends a letter. The pending letter is written out and the state is
                // reset for the next one.
                if (cIn == '/' || cIn == 0x20) {
                    // in case of 'Ch'
                    if (mCode == 'c')
                        stSb.append("Ch");
                    else
                        stSb.append((char) mCode);

                    // flush idx and leading char
                    mCode = 0x20;
                    idx = 0;

                    continue;
                }

                // Each case is one tree level. idx is the number of symbols already read, and the
                // current symbol picks the dash or dot child of mCode.
                if (idx != 0) {
                    switch (idx) {
                        case 1:
                            switch (mCode) {
                                case 'E':
                                    if (cIn == dash) mCode = 'A';
                                    if (cIn == dot) mCode = 'I';
                                    break;
                                case 'T':
                                    if (cIn == dash) mCode = 'M';
                                    if (cIn == dot) mCode = 'N';
                                    break;
                            }
                            break;
                        case 2:
                            switch (mCode) {
                                case 'A':
                                    if (cIn == dash) mCode = 'W';
                                    if (cIn == dot) mCode = 'R';
                                    break;
                                case 'I':
                                    if (cIn == dash) mCode = 'U';
                                    if (cIn == dot) mCode = 'S';
                                    break;
                                case 'M':
                                    if (cIn == dash) mCode = 'O';
                                    if (cIn == dot) mCode = 'G';
                                    break;
                                case 'N':
                                    if (cIn == dash) mCode = 'K';
                                    if (cIn == dot) mCode = 'D';
                                    break;
                            }
                            break;
                        case 3:
                            switch (mCode) {
                                case 'W':
                                    if (cIn == dash) mCode = 'J';
                                    if (cIn == dot) mCode = 'P';
                                    break;
                                case 'R':
                                    // Lowercase a, u, o and c mark the Ä, Ü, Ö and Ch nodes. Only
                                    // c is expanded to Ch, and only when a separator writes it;
                                    // the others are written as the lowercase letter itself.
                                    if (cIn == dash) mCode = 'a'; // Ä
                                    if (cIn == dot) mCode = 'L';
                                    break;
                                case 'U':
                                    if (cIn == dash) mCode = 'u'; // Ü
                                    if (cIn == dot) mCode = 'F';
                                    break;
                                case 'S':
                                    if (cIn == dash) mCode = 'V';
                                    if (cIn == dot) mCode = 'H';
                                    break;
                                case 'G':
                                    if (cIn == dash) mCode = 'Q';
                                    if (cIn == dot) mCode = 'Z';
                                    break;
                                case 'O':
                                    if (cIn == dash) mCode = 'c'; // Ch
                                    if (cIn == dot) mCode = 'o'; // Ö
                                    break;
                                case 'D':
                                    if (cIn == dash) mCode = 'X';
                                    if (cIn == dot) mCode = 'B';
                                    break;
                                case 'K':
                                    if (cIn == dash) mCode = 'Y';
                                    if (cIn == dot) mCode = 'C';
                                    break;
                            }
                            break;
                        case 4:
                            // At the fifth symbol, only the listed parents lead to a digit. Any
                            // other parent, or a child that is not listed, gives #, which marks a
                            // code outside the table. Symbols past the fifth match no level, so
                            // mCode keeps its value while idx still grows.
                            switch (mCode) {
                                case 'J':
                                    if (cIn == dash) mCode = '1';
                                    if (cIn == dot) mCode = '#';
                                    break;
                                case 'V':
                                    if (cIn == dash) mCode = '3';
                                    if (cIn == dot) mCode = '#';
                                    break;
                                case 'H':
                                    if (cIn == dash) mCode = '4';
                                    if (cIn == dot) mCode = '5';
                                    break;
                                case 'u':  // Ü
                                    if (cIn == dash) mCode = '2';
                                    if (cIn == dot) mCode = '#';
                                    break;
                                case 'Z':
                                    if (cIn == dash) mCode = '#';
                                    if (cIn == dot) mCode = '7';
                                    break;
                                case 'c':  // Ch
                                    if (cIn == dash) mCode = '0';
                                    if (cIn == dot) mCode = '9';
                                    break;
                                case 'o': // Ö
                                    if (cIn == dash) mCode = '#';
                                    if (cIn == dot) mCode = '8';
                                    break;
                                case 'B':
                                    if (cIn == dash) mCode = '#';
                                    if (cIn == dot) mCode = '6';
                                    break;
                                default:
                                    mCode = '#';
                                    break;
                            }
                            break;
                    }
                } else {
                    // first step, load morse leading char
                    if (cIn == dash) mCode = 'T';
                    if (cIn == dot) mCode = 'E';
                }
                // Counted for every element symbol, so idx equals the length of the current
                // letter's code.
                idx++; // increase mCode index
            }

            // Writes the last letter, which has no trailing separator to flush it. A source that
            // ends in a separator writes the space held in mCode instead.
            stSb.append((char) mCode);
        } else {
            // encode to morse
            for (int i = 0; i < txtIn.length(); i++) {

                cIn = txtIn.charAt(i);

                // Upper-cased letters, digits and the listed punctuation map to Morse written in
                // '.' and '-'. Any other character, including a space, adds nothing here.
                switch (cIn) {
                    case 'A':
                        stSb.append(".-");
                        break;
                    case 'B':
                        stSb.append("-...");
                        break;
                    case 'C':
                        stSb.append("-.-.");
                        break;
                    case 'D':
                        stSb.append("-..");
                        break;
                    case 'E':
                        stSb.append(".");
                        break;
                    case 'F':
                        stSb.append("..-.");
                        break;
                    case 'G':
                        stSb.append("--.");
                        break;
                    case 'H':
                        stSb.append("....");
                        break;
                    case 'I':
                        stSb.append("..");
                        break;
                    case 'J':
                        stSb.append(".---");
                        break;
                    case 'K':
                        stSb.append("-.-");
                        break;
                    case 'L':
                        stSb.append(".-..");
                        break;
                    case 'M':
                        stSb.append("--");
                        break;
                    case 'N':
                        stSb.append("-.");
                        break;
                    case 'O':
                        stSb.append("---");
                        break;
                    case 'P':
                        stSb.append(".--.");
                        break;
                    case 'Q':
                        stSb.append("--.-");
                        break;
                    case 'R':
                        stSb.append(".-.");
                        break;
                    case 'S':
                        stSb.append("...");
                        break;
                    case 'T':
                        stSb.append("-");
                        break;
                    case 'U':
                        stSb.append("..-");
                        break;
                    case 'V':
                        stSb.append("...-");
                        break;
                    case 'W':
                        stSb.append(".--");
                        break;
                    case 'X':
                        stSb.append("-..-");
                        break;
                    case 'Y':
                        stSb.append("-.--");
                        break;
                    case 'Z':
                        stSb.append("--..");
                        break;
                    case '1':
                        stSb.append(".----");
                        break;
                    case '2':
                        stSb.append("..---");
                        break;
                    case '3':
                        stSb.append("...--");
                        break;
                    case '4':
                        stSb.append("....-");
                        break;
                    case '5':
                        stSb.append(".....");
                        break;
                    case '6':
                        stSb.append("-....");
                        break;
                    case '7':
                        stSb.append("--...");
                        break;
                    case '8':
                        stSb.append("---..");
                        break;
                    case '9':
                        stSb.append("----.");
                        break;
                    case '0':
                        stSb.append("-----");
                        break;
                    case '.':
                        stSb.append(".-.-.-");
                        break;
                    case ',':
                        stSb.append("--..--");
                        break;
                    case ':':
                        stSb.append("---...");
                        break;
                    case '?':
                        stSb.append("..--..");
                        break;
                    case '=':
                        stSb.append("-...-");
                        break;
                    case '/':
                        stSb.append("-..-.");
                        break;
                    case '(':
                        stSb.append("-.--.");
                        break;
                    case ')':
                        stSb.append("-.--.-");
                        break;
                    case '\"':
                        stSb.append(".-..-.");
                        break;
                    case '@':
                        stSb.append(".--.-.");
                        break;
                    case '-':
                        stSb.append("-....-");
                        break;
                    case '_':
                        stSb.append("..--.-");
                        break;
                    case ';':
                        stSb.append("-.-.-.");
                        break;
                    case '!':
                        stSb.append("--...-");
                        break;
                }
                // Every input character gets a '/' after it. A space between words therefore
                // leaves an empty slot, giving // in the output, which decoding turns back into a
                // space: A B encodes to .-//-.../
                stSb.append("/");
            }

            // replace dots and dashes by the requested symbols
            if (dot != '.') {
                // Only the swapped call changes symbols; with the default dot '.', the text
                // already uses the requested symbols. Each '.' becomes dot, each '-' becomes dash,
                // and '/' is left as is.
                for (int i = 0; i < stSb.length(); i++) {
                    if (stSb.charAt(i) == '.')
                        stSb.setCharAt(i, dot);
                    else if (stSb.charAt(i) == '-')
                        stSb.setCharAt(i, dash);
                }
            }

        }

        textResult.setText(stSb);
    }

    // Roman Numbering Arabic to Text
    private void doRoman() {

        // Text that parses as a long goes to Arab2Roman. Any other text is read as Roman numerals,
        // and that includes a number with spaces around it, since the input is upper-cased but not
        // trimmed.
        String txtIn = textSource.getText().toString().toUpperCase(Locale.getDefault());

        try {
            txtIn = Arab2Roman(Long.parseLong(txtIn));
        } catch (NumberFormatException e) {
            txtIn = Roman2Arab(txtIn);
        }

        textResult.setText(txtIn);
    }

    // show the code tables page
    private void doAlphabet() {

        // Shows the HTML page from the app's asset folder in a WebView inside a dialog. The
        // dialog's OK button only closes it.
        WebView wv = new WebView(getActivity());
        wv.loadUrl("file:///android_asset/code/index.html");

        AlertDialog.Builder adbVersion = new AlertDialog.Builder(getActivity()).setView(wv).setPositiveButton(android.R.string.ok, null);
        adbVersion.show();
    }

    // Arabic To Roman Text
    private String Arab2Roman(long num) {

        // Builds the Roman numeral digit by digit. Values above 9999 or below -9999 return a
        // message instead. Example 1994: inum becomes [1, 9, 9, 4], giving M, CM, XC and IV, so
        // MCMXCIV. Zero fills no symbol and returns an empty string. A negative number does the
        // same, because each of its digits is then below zero.
        StringBuilder romStr = new StringBuilder();
        long[] inum = new long[4];
        int i, u = 0;

        // has more than 4 digits?
        if (num > 9999 || num < -9999)
            return "Too big number";

        // Digits are stored right-aligned in inum, with units in inum[3], so short numbers leave
        // leading zero slots. The range check above keeps u within 0 to 3.
        do { // turning each digit decade to array
            inum[3 - u] = num % 10;
            num /= 10;
            u++;
        } while (num != 0);

        for (i = 0; i < 4 && i >= 0; i++) {

            // thousands
            if (inum[i] > 0 && i == 0) {
                // Thousands have no higher symbol, so they are written as repeated M, up to nine
                // of them for 9999.
                for (u = 0; u < inum[i]; u++) romStr.append('M');
            }

            // hundreds
            if (inum[i] > 0 && i == 1) {
                // Hundreds, tens and units follow one pattern with their own one, five and ten
                // symbols. 1-3 repeats the one symbol, 4 and 9 use the subtractive pairs, and 5-8
                // is the five symbol followed by the extra ones.
                if (inum[i] <= 3) {
                    for (u = 0; u < inum[i]; u++) romStr.append('C');
                } else if (inum[i] == 4) {
                    romStr.append("CD");
                } else if (inum[i] == 5) {
                    romStr.append('D');
                } else if (inum[i] > 5 && inum[i] <= 8) {
                    romStr.append('D');
                    for (u = 0; u < (inum[i] - 5); u++) romStr.append('C');
                } else if (inum[i] == 9) {
                    romStr.append("CM");
                }
            }

            // tens
            if (inum[i] > 0 && i == 2) {
                if (inum[i] <= 3) {
                    for (u = 0; u < inum[i]; u++) romStr.append('X');
                } else if (inum[i] == 4) {
                    romStr.append("XL");
                } else if (inum[i] == 5) {
                    romStr.append('L');
                } else if (inum[i] > 5 && inum[i] <= 8) {
                    romStr.append('L');
                    for (u = 0; u < (inum[i] - 5); u++) romStr.append('X');
                } else if (inum[i] == 9) {
                    romStr.append("XC");
                }
            }

            // units
            if (inum[i] > 0 && i == 3) {
                if (inum[i] <= 3) {
                    for (u = 0; u < inum[i]; u++) romStr.append('I');
                } else if (inum[i] == 4) {
                    romStr.append("IV");
                } else if (inum[i] == 5) {
                    romStr.append('V');
                } else if (inum[i] > 5 && inum[i] <= 8) {
                    romStr.append('V');
                    for (u = 0; u < (inum[i] - 5); u++) romStr.append('I');
                } else if (inum[i] == 9) {
                    romStr.append("IX");
                }
            }
        }

        return romStr.toString();
    }

    // Roman Numbering Text to Arabic
    private String Roman2Arab(String strIn) {

        // one extra zero slot terminates the summing loop
        long[] retVal = new long[21];
        // Sums numeral values from left to right and subtracts a value when the next one is
        // larger. Example MCMXCIV: 1000 - 100 + 1000 - 10 + 100 - 1 + 5 = 1994. Only the first 20
        // characters count. retVal has 21 slots, so the last one always stays 0 and the look-ahead
        // at idx + 1 stays in bounds.
        long outputVal = 0;
        int idx = 0;

        // set the numeral value on each place, according to Roman numerals table
        for (int i = 0; i < strIn.length() && i < 20; i++) {
            char c = strIn.charAt(i);
            // Accepts both cases, although doRoman has already upper-cased the text.
            if (c == 'M' || c == 'm')
                retVal[i] = 1000;
            else if (c == 'D' || c == 'd')
                retVal[i] = 500;
            else if (c == 'C' || c == 'c')
                retVal[i] = 100;
            else if (c == 'L' || c == 'l')
                retVal[i] = 50;
            else if (c == 'X' || c == 'x')
                retVal[i] = 10;
            else if (c == 'V' || c == 'v')
                retVal[i] = 5;
            else if (c == 'I' || c == 'i')
                retVal[i] = 1;
            else
                retVal[i] = 0; // convert all another characters to zeroes
        }

        // sum all places
        while (retVal[idx] > 0) {
            // Summing stops at the first zero slot. An unknown character therefore ends the number
            // there and later numerals are ignored; a string that starts with one gives 0. The two
            // conditions are complementary, so each value is either added or subtracted, never
            // both.
            if (retVal[idx + 1] > retVal[idx]) {
                outputVal -= retVal[idx]; // in case of roman numeral negative style, where smaller number stand before larger one e.g. "IV"
            }
            if (retVal[idx + 1] <= retVal[idx]) {
                outputVal += retVal[idx]; // normal addition
            }
            idx++;
        }

        return Long.toString(outputVal);
    }

}
