package cz.prileno.utils;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Class to parse (probably) geocaching coordinate format and try to compute it.
 */
public class CoordEvaluator {

    private Evaluator mEvaluator = null;
    private String mFormula;
    private int mVarSum;
    private boolean mErr = false;

    /** Flag that the last evaluated coordinate got a zero inserted after the decimal point,
     * because the result had only two characters after it. */
    private boolean mZeroCorr = false;

    /**
     * Constructor
     * @param context relative context;
     */
    public CoordEvaluator(Context context) { mEvaluator = new Evaluator(context); }

    /**
     * Method to seamlessly normalize parsed coordinate string
     * @param coord Coordinate text parsed
     * @return  String with normalized missing characters
     */
    public static String normalizeFormula(String coord) {
        //remove newlines and trim
        StringBuilder sb = new StringBuilder(coord.replaceAll("\r|\n","").trim());
        //brackets correction: outermost round brackets become square brackets
        int depth = 0;
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            // Only the outermost round brackets become square brackets, which mark the parts the
            // evaluator computes; inner ones remain for grouping.
            if (c == '(') { if (depth == 0) c = '['; depth++; }
            if (c == ')') { if (depth == 1) c = ']'; depth--; }
            if (c == ',') c = '.'; //decimal point correction
            if (c == '\'') c = ' '; //seconds correction
            if (c == '´') c = ' ';
            if (c == '`') c = ' ';
            // Every lowercase x becomes multiplication, so a lowercase variable named x is lost
            // here.
            if (c == 'x') c = '*'; //multiply replacement if x is multiply indeed
            if (c == '×') c = '*';
            if (c == '÷') c = '/'; //division replace
            if (c == '–') c = '-'; //dash replace
            if (c == '{') c = '['; //curly bracket
            if (c == '}') c = ']'; //just to be sure also this form
            sb.setCharAt(i, c);
        }
        //missing degree mark correction, first space is probably mark
        String formula = sb.toString().replace("st","°").replace("=", "").replace(String.valueOf(((char) 160)), " ");//nbsp to spaces
        sb = new StringBuilder(formula);
        // With no degree sign, the first space is taken as one; for example "N 50 12.345" becomes
        // "N°50 12.345".
        if (formula.indexOf('°') == -1) { int p; if ((p = formula.indexOf(' ')) > -1) sb.setCharAt(p, '°'); }//only first space - if there is no degree mark
        //remove remaining spaces; without brackets the part after the decimal point becomes an expression
        formula = sb.toString().replaceAll(" ", "");
        // Without brackets everything after each dot becomes one expression; for example
        // "N°5012.3A5" becomes "N°5012.[3A5]".
        if (formula.indexOf('[') == -1) formula = formula.replace(".", ".[")+"]";
        //to uppercase (variables mostly)
        formula = formula.toUpperCase(Locale.getDefault());
        return formula;
    }

    /** Set variable
     * @param name - variable name
     * @param value - numeric variable value */
    public void setVariable(String name, int value) { mEvaluator.setVariable(name, value); }

    /**
     * Parse given variable string and set the variables found
     * @param varText   Text where to find variables.
     */
    public void parseVariables(String varText) {
        ArrayList<Pair<String, String>> lv = new ArrayList<>();
        // Variables from any earlier call are cleared first, so each call replaces the whole set.
        mEvaluator.clearVariables();

        String formula = varText.toUpperCase(Locale.getDefault()).replaceAll("\r", "\n").
                replaceAll(":", "=").replaceAll(" =", "=").replaceAll("= ", "=");
        mVarSum = 0;
        String[] lines = formula.split("\n");
        for (String line : lines) {
            String[] aline = line.split("=");
            if (aline.length < 2) continue;
            String var = aline[0];
            String value = aline[1];
            int cv;

            // A multi-letter name with a value of the same length is also split per character; for
            // example "AB=12" sets AB=12, A=1 and B=2. Only the whole value is added to mVarSum.
            if (var.length() > 1 && var.length() == value.length()) {
                try { cv = Integer.parseInt(value); mEvaluator.setVariable(var, cv); mVarSum+=cv; } catch (Exception ignored) { }
                for (int i=0; i < var.length(); i++) { try { cv = Integer.parseInt(value.substring(i,i+1)); mEvaluator.setVariable(var.substring(i, i+1), cv); } catch (Exception ignored) { } }
                continue;
            }
            // Values that are not plain integers are kept and evaluated afterwards as formulas, so
            // they can refer to variables already set.
            try { cv = Integer.parseInt(value); mEvaluator.setVariable(var, cv); mVarSum+=cv; }
            catch (Exception ignored) { lv.add(new Pair<>(var,value)); }
        }

        for (Pair<String,String> key : lv) {
            mEvaluator.setFormula(key.second);
            int cv=0;
            // Deferred formulas are evaluated in input order; one that refers to a later deferred
            // variable fails and is silently left unset.
            try { cv = mEvaluator.evaluate();  mEvaluator.setVariable(key.first,cv); mVarSum+=cv; }
            catch (Exception ignored) { } // silently ignored
        }
    }

    /**
     * (Hopefully) feasible coordinate evaluating
     * Highly specific algorithm include heavy parsing and includes several steps
     * @return string with parsed coordinate in case of success, otherwise the first error message
     */
    public String evaluate() {
        StringBuilder newFormula = new StringBuilder();
        StringBuilder formula = new StringBuilder();
        String s = null;
        boolean inside = false;
        boolean lastflop = false;
        String err = null;

        while (true) {
            // a pass stops at the first evaluation error
            for (int i = 0; i < mFormula.length() && s == null; i++) {
                char c = mFormula.charAt(i);
                if (!inside) {

                    // Outside brackets only A to Z are treated as variables; other characters are
                    // copied through, and an opening bracket starts collecting an expression.
                    if (c < 'A' || c > 'Z') { if (lastflop) { s = err; continue; } if (c == '[') { formula.setLength(0); inside = true; lastflop = false; } else newFormula.append(c); continue; }
                    // Letters build up until the prefix evaluates to a known variable; for example
                    // "AB" resolves as variable AB if A alone fails.
                    if (!lastflop) { formula.setLength(0); formula.append(c); lastflop = true; } else formula.append(c);

                    mErr = false;
                    int cv = 0;
                    try { mEvaluator.setFormula(formula.toString()); cv = mEvaluator.evaluate(); }
                    catch (Exception e) { err = e.getMessage(); mErr = true; }
                    if (mErr) continue;
                    newFormula.append(cv);
                    lastflop = false;
                } else {
                    if (c == ']') {
                        mEvaluator.setFormula(formula.toString());
                        try { int cv = mEvaluator.evaluate();  newFormula.append(cv); }
                        catch (Exception e) { s = e.getMessage();    }
                        inside = false;
                    } else if (c=='[') { newFormula.append("["); newFormula.append(formula); formula.setLength(0); } else formula.append(c);
                }
            }

            // a letter run still unknown at the end
            if (lastflop && s == null) s = err;
            if (newFormula.indexOf("[") >=0) {  mFormula = newFormula.toString(); newFormula.setLength(0); } else {
                // Exactly two characters after the dot get a zero inserted; for example
                // "N50°12.34" becomes "N50°12.034". Any other dot in the string would also receive
                // a zero.
                if (s==null) { s = newFormula.toString(); if (s.matches(".*\\..{2}")) { s = s.replace(".", ".0"); mZeroCorr = true; } }
                break;
            }
        }
        return s;
    }

    /** Returns sum of the variables parsed by parseVariables
     * @return Sum of variables */
    public int getVarSum() {
        return mVarSum;
    }
    /** Get flag that a zero was inserted after the decimal point of the evaluated coordinate.
     * @return flag state
     */
    public boolean isZeroCorr() { return mZeroCorr; }

    /**
     * Set formula to be evaluated.
     * @param formula formula to be evaluated
     */
    public void setFormula(String formula) {
        // No normalization happens here; a caller passes the result of normalizeFormula when
        // bracket structure is expected. mZeroCorr is never reset, so it stays set after later
        // evaluations.
        mFormula = formula;
    }

}
