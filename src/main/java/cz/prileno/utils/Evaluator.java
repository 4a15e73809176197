package cz.prileno.utils;

import android.content.Context;

import cz.prileno.R;

import java.util.HashMap;

/**
 * Integer expression evaluator with named variables, used by CoordEvaluator.
 * Supports + - * / (integer division), unary minus and round brackets. Operands written side by
 * side are joined as decimal digits, so "3A5" with A=2 gives 325. A run of letters is read as the
 * shortest known variable names in turn: "AB" is A then B, or AB when A is unknown.
 */
public class Evaluator {

    private final Context mContext;
    private final HashMap<String, Integer> mVariables = new HashMap<>();
    private String mFormula = "";
    /**
     * Index into mFormula, reset by each evaluate.
     */
    private int mPos;

    public Evaluator(Context context) { mContext = context; }

    public void setVariable(String name, int value) { mVariables.put(name, value); }

    public void clearVariables() { mVariables.clear(); }

    public void setFormula(String formula) { mFormula = formula; }

    /**
     * @return value of the formula
     * @throws Exception with a message for the user on an unknown variable or a syntax error
     */
    public int evaluate() throws Exception {
        mPos = 0;
        int result = expression();
        // Characters left over are an error, e.g. "2)" or "2 3+".
        if (peek() != 0) throw syntaxError();
        return result;
    }

    private int expression() throws Exception {
        int result = term();
        while (true) {
            // Left to right, so "8-3-2" is 3.
            if (accept('+')) result += term();
            else if (accept('-')) result -= term();
            else return result;
        }
    }

    private int term() throws Exception {
        int result = joined();
        while (true) {
            // Integer division truncates toward zero: "7/2" is 3 and "-7/2" is -3. A zero divisor
            // throws ArithmeticException, which has no message for the user.
            if (accept('*')) result *= joined();
            else if (accept('/')) result /= joined();
            else return result;
        }
    }

    // operands side by side are joined as digits
    private int joined() throws Exception {
        // The minus applies to the whole join, so "-3A" with A=2 is -32.
        if (accept('-')) return -joined();
        // The parts are joined as text, so "3(1+1)" is 32. A negative part such as "3(0-2)" gives
        // "3-2", and a join beyond the int range fails; toInt reports both as syntax errors.
        StringBuilder digits = new StringBuilder().append(operand());
        char c;
        while (Character.isLetterOrDigit(c = peek()) || c == '(') digits.append(operand());
        return toInt(digits.toString());
    }

    private int operand() throws Exception {
        char c = peek();
        if (accept('(')) {
            int result = expression();
            if (!accept(')')) throw syntaxError();
            return result;
        }
        int start = mPos;
        if (Character.isDigit(c)) {
            while (mPos < mFormula.length() && Character.isDigit(mFormula.charAt(mPos))) mPos++;
            return toInt(mFormula.substring(start, mPos));
        }
        if (Character.isLetter(c)) {
            while (mPos < mFormula.length() && Character.isLetter(mFormula.charAt(mPos))) {
                mPos++;
                // The shortest known prefix wins. With A and AB both defined, "AB" is A then B,
                // and it fails if B is unknown.
                Integer value = mVariables.get(mFormula.substring(start, mPos));
                if (value != null) return value;
            }
            // The message names the whole letter run that was tried.
            throw new Exception(mContext.getString(R.string.eval_unknown_var).replace("#", mFormula.substring(start, mPos)));
        }
        throw syntaxError();
    }

    private int toInt(String s) throws Exception {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { throw syntaxError(); }
    }

    // next character after spaces, 0 at the end
    private char peek() {
        while (mPos < mFormula.length() && mFormula.charAt(mPos) == ' ') mPos++;
        // 0 marks the end, so a NUL character in the formula also ends it.
        return mPos < mFormula.length() ? mFormula.charAt(mPos) : 0;
    }

    private boolean accept(char c) {
        if (peek() != c) return false;
        mPos++;
        return true;
    }

    private Exception syntaxError() {
        return new Exception(mContext.getString(R.string.eval_syntax_err).replace("#", mFormula));
    }
}
