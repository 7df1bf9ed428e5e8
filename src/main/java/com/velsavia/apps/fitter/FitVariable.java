package com.velsavia.apps.fitter;

import com.velsavia.util.InvalidArgumentException;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;

/**
 * A class to encapsulate a Variable in a Function to be fitted by the Fitter.
 * <p>
 * A FitVariable has a name, a max and a min value, an initial guess and a scale factor for the output.
 * <p>
 * The name, min, max and initial guess of a FitVariable are fixed once it is created; only the output
 * scale can be changed.
 */
class FitVariable implements Cloneable
{
    
    // instance variables
    
    private final String name;
    /**
     * Unset bounds are stored as -Double.MAX_VALUE and Double.MAX_VALUE. describe() and toString()
     * compare against these exact values to leave the bound out.
     */
    private final double min;
    private final double max;
    private double initialGuess;
    private double scale = 1.0D;
    
    /**
     * Creates a FitVariable.
     *
     * @param name         the name of the Variable being fitted.
     * @param min          the min allowed value for the Variable. If null it defaults to {@code -Double.MAX_VALUE}.
     * @param max          the max allowed value for the Variable. If null it defaults to {@code Double.MAX_VALUE}.
     * @param initialGuess the initial value for the Variable.
     * @param scale        the scale factor to multiply the fitted Variable value when producing the output.
     * @throws InvalidArgumentException if any of the fields are invalid e.g. if max is not greater than min,
     *                                  etc.
     */
    FitVariable(final String name,
                final Double min,
                final Double max,
                final double initialGuess,
                final Double scale)
           throws InvalidArgumentException
    {
        // check the name
        if(name == null)
            throw new InvalidArgumentException("no variable name");
        else
            this.name = name;
        
        // check the max & min
        if(min != null) // we have a specified min value
            this.min = min;
        else // no specified min value
            this.min = -Double.MAX_VALUE;
        
        if(max != null) // we have a specified max value
            this.max = max;
        else // no specified max value
            this.max = Double.MAX_VALUE;
        
        // Strictly greater is required, so min equal to max is rejected. With both bounds unset
        // the range covers all finite doubles.
        if(this.min >= this.max)
            throw new InvalidArgumentException("max must be greater than min for variable " + this.name);
        
        // The bounds are inclusive, so an initial guess equal to min or max is accepted.
        if(initialGuess < this.min)
            throw new InvalidArgumentException(
                   "initial guess must not be less than minimum for variable " + this.name);
        
        if(initialGuess > this.max)
            throw new InvalidArgumentException(
                   "initial guess must not be greater tha maximum for variable " + this.name);
        
        this.initialGuess = initialGuess;
        
        // A null scale keeps the field default of 1.0.
        if(scale != null)
            this.scale = scale;
        
    }  // constructor
    
    /**
     * Creates a named FitVariable from its String representation.
     *
     * @param repr the String representation in the format:
     *             {@code "<name>,[<min>],[<max>],<initialGuess>[,<scale>]"}
     *             where optional parameters are enclosed in "[]"s.
     * @throws IOException if the String representation is incorrect.
     */
    FitVariable(final String repr) throws IOException
    {
        // Declared outside the try so that the finally block can close it.
        StringReader reader = null;
        
        try
        {
            reader = new StringReader(repr);
            final StreamTokenizer st = new StreamTokenizer(reader);
            
            // make underscore a word character
            st.wordChars('_', '_');
            
            // read the variable name
            if(st.nextToken() == StreamTokenizer.TT_EOF)
                throw new IOException("couldn't read variable name in " + repr);
            
            if(st.ttype == StreamTokenizer.TT_WORD) // we have the variable name
                this.name = st.sval;
            else if(st.ttype == ',')
                throw new IOException("variable name is compulsory");
            else if(st.ttype == StreamTokenizer.TT_NUMBER) // number
                throw new IOException("error parsing variable name from " + st.nval);
            else // unknown
                throw new IOException("error parsing variable name from " + st.toString());
            
            // read the min
            if(st.nextToken() == StreamTokenizer.TT_EOF)
                throw new IOException("couldn't read min value for variable " + this.name);
            else if(st.ttype != ',')
                throw new IOException("not a comma-separated list");
            
            // An empty field between commas means no minimum. For example, "k,,10,2," gives min
            // -Double.MAX_VALUE, max 10, initial guess 2 and scale 1.
            if(st.nextToken() == StreamTokenizer.TT_EOF)
                throw new IOException("couldn't read min value for variable " + this.name);
            else if(st.ttype == ',')
                this.min = -Double.MAX_VALUE; // default min value
            else if(st.ttype == StreamTokenizer.TT_NUMBER)
            {
                // parseNumber may consume a following exponent word, so the token after it must be
                // the separating comma.
                this.min = this.parseNumber(st);
                if(st.nextToken() != ',')
                    throw new IOException("couldn't read min. value for variable " + this.name);
            }
            else if(st.ttype == StreamTokenizer.TT_WORD)
                throw new IOException("expected min. value, got \"" + st.sval + "\" for variable " + this.name);
            else
                throw new IOException("expected min. value, got " + st.toString() + " for variable " + this.name);
            
            // read the max
            if(st.nextToken() == StreamTokenizer.TT_EOF)
                throw new IOException("couldn't read max value for variable " + this.name);
            else if(st.ttype == ',')
                this.max = Double.MAX_VALUE; // default max value
            else if(st.ttype == StreamTokenizer.TT_NUMBER)
            {
                this.max = this.parseNumber(st);
                if(st.nextToken() != ',')
                    throw new IOException(
                           "couldn't read max. value for variable " + this.name + "; read " + st.toString());
            }
            else if(st.ttype == StreamTokenizer.TT_WORD)
                throw new IOException("expected max. value, got \"" + st.sval + "\" for variable " + this.name);
            else
                throw new IOException("expected max. value, got " + st.toString() + " for variable " + this.name);
            
            // read the initial guess
            if(st.nextToken() == StreamTokenizer.TT_EOF)
                throw new IOException(
                       "couldn't read initial guess value for variable " +
                       this.name + ": use 4 commas to separate values");
            else if(st.ttype == ',')
                throw new IOException(
                       "you must provide an initial guess value for variable " +
                       this.name + ": use 4 commas to separate values");
            else if(st.ttype == StreamTokenizer.TT_NUMBER)
            {
                // A comma must follow the initial guess even when no scale is given. Every
                // accepted string therefore has four commas, e.g. "k,0,10,2,"; "k,0,10,2" is
                // rejected.
                this.initialGuess = this.parseNumber(st);
                if(st.nextToken() != ',')
                    throw new IOException(
                           "couldn't read scaling factor for variable " + this.name +
                           "; expected ','; got " + st.toString());
            }
            else if(st.ttype == StreamTokenizer.TT_WORD)
                throw new IOException(
                       "expected initial guess. value, got \"" + st.sval + "\" for variable " + this.name);
            else
                throw new IOException(
                       "expected initial guess. value, got " + st.toString() + " for variable " + this.name);
            
            // read the scaling factor; at end of string the default scaling factor applies
            if(st.nextToken() != StreamTokenizer.TT_EOF)
            {
                // Reached only after the fourth comma. If the string ends there, scale stays at
                // 1.0.
                if(st.ttype == StreamTokenizer.TT_NUMBER)
                {
                    this.scale = parseNumber(st);
                    // Nothing may follow the scale, not even another comma.
                    if(st.nextToken() != StreamTokenizer.TT_EOF)
                        throw new IOException(
                               "unexpected input at end of specification for variable " + this.name);
                }
                else if(st.ttype == StreamTokenizer.TT_WORD)
                    throw new IOException(
                           "expected scaling factor, got \"" + st.sval + "\" for variable " + this.name);
                else if(st.ttype == ',')
                    throw new IOException(
                           "unexpected \",\" at end of specification for variable " + this.name);
                else
                    throw new IOException(
                           "expected scaling factor, got " + st.toString() + " for variable " + this.name);
            }
            
        }
        finally
        {
            if(reader != null)
                reader.close();
        }
        
        // Applies the same range rules as the other constructor, but reports failures as
        // IOException to match this constructor's contract.
        this.validate();
        
    } // constructor from a String repr.
    
    /**
     * Tries to parse a number with an optional exponent, as read by the StreamTokenizer.
     * <p>
     * Because the TT_NUMBER token doesn't include an exponent, we have to explicitly check for a
     * subsequent TT_WORD token to see if it is part of the number or not.
     *
     * @param st the StreamTokenizer pointing at a TT_NUMBER token.
     * @return a double with the value.
     */
    private double parseNumber(final StreamTokenizer st)
           throws IOException
    {
        // StreamTokenizer splits "1e5" into the number 1.0 and the word "e5". The word is rejoined
        // to the number text here, giving "1.0e5" = 100000. Likewise "1.5e-3" gives 0.0015.
        double result = st.nval;
        
        // The number is rebuilt from its parsed value, not from the input characters, before any
        // exponent is appended.
        String noExponent = Double.toString(st.nval);
        
        if(st.nextToken() == StreamTokenizer.TT_WORD) // subsequent word token
        {
            String possibleNumber = noExponent + st.sval;
            try
            {
                result = Double.parseDouble(possibleNumber);
            }
            catch(NumberFormatException e)
            { // can't parse it, so it's not part of the number
                // Returns the word to the tokenizer, so the caller sees it as the next token and
                // reports it as unexpected input.
                st.pushBack();
            }
        }
        else
            st.pushBack();
        
        return result;
        
    } // parseNumber() method
    
    
    /**
     * Validates the FitVariable.
     *
     * @throws IOException if the FitVariable is invalid.
     */
    private void validate()
           throws IOException
    {
        if(this.max <= this.min)
            throw new IOException("max value must be greater than min");
        if(this.initialGuess < this.min)
            throw new IOException(
                   "initial guess must not be less than min for variable " + this.name);
        if(this.initialGuess > this.max)
            throw new IOException(
                   "initial guess must not be greater than max for variable " + this.name);
        
    } // validate() method
    
    
    // Accessor methods
    
    /**
     * Gets the name of this FitVariable.
     *
     * @return the name.
     */
    String getName()
    {
        return this.name;
    }
    
    /**
     * Gets the min value for this FitVariable.
     *
     * @return the min value.
     */
    double getMin()
    {
        return this.min;
    }
    
    /**
     * Gets the max value for this FitVariable.
     *
     * @return the max value.
     */
    double getMax()
    {
        return this.max;
    }
    
    /**
     * Gets the initial guess value for this FitVariable.
     *
     * @return the initial guess value.
     */
    double getInitialGuess()
    {
        return this.initialGuess;
    }
    
    /**
     * Gets the scale factor for the fitted value, for outputs.
     *
     * @return the scale factor.
     */
    double getScale()
    {
        return this.scale;
    }
    
    /**
     * Sets the scale factor for output fitted values.
     *
     * @param s the output scale factor.
     */
    void setScale(final double s)
    {
        this.scale = s;
    }
    
    /**
     * Provides a copy of this FitVariable.
     *
     * @return a copy.
     */
    public FitVariable copy()
    {
        try
        {
            // A shallow copy is enough here because every field is a primitive or an immutable
            // String.
            return (FitVariable)super.clone();
        }
        catch(final CloneNotSupportedException e)
        {
            // Not expected, since this class implements Cloneable.
            throw new InternalError(e.getMessage());
        }
    }
    
    
    /**
     * Describes this FitVariable as a bracketed, comma-separated list of its name, min, max, initial guess
     * and scale. Default min and max values are left empty.
     *
     * @return the description.
     */
    String describe()
    {
        final StringBuilder result = new StringBuilder("(" + name + ",");

        // Bounds equal to the defaults are written as empty fields, so the output shows only
        // bounds that differ from the defaults.
        if(this.min != -Double.MAX_VALUE)
            result.append(this.min);
        result.append(",");
        if(this.max != Double.MAX_VALUE)
            result.append(this.max);
        result.append("," + this.initialGuess);

        return result.append("," + this.scale + ")").toString();

    }
  
    
    /**
     * Checks if this FitVariable is equal to another object.
     *
     * @param o the object to compare with.
     * @return true if the objects are the same.
     */
    @Override
    public boolean equals(Object o)
    {
        if(o == null || !(o instanceof FitVariable))
            return false;
        
        final FitVariable other = (FitVariable)o;
        
        // Both constructors reject a null name, but nulls are still handled here.
        if(this.name != null)
        { // this.name is not null
            if(other.name == null)
                return false;
            if(!this.name.equals(other.name))
                return false;
        }
        else
        { // this.name is null
            if(other.name != null)
                return false;
        }
        
        // Doubles are compared with != rather than Double.compare, so an instance holding NaN
        // never equals another, not even itself.
        if(this.min != other.min)
            return false;
        
        if(this.max != other.max)
            return false;
        
        if(this.initialGuess != other.initialGuess)
            return false;
        
        if(this.scale != other.scale)
            return false;
        
        return true;
        
    } // equals() method
    
    
    /**
     * Hashcode method: isn't designed to be sensible.
     *
     * @return a constant.
     */
    @Override
    public int hashCode()
    {
        // Fails when assertions are enabled. Otherwise the constant hash agrees with equals(), but
        // every instance falls in the same hash bucket.
        assert (false) : "hashCode not designed";
        return 42;
    }
    
    /**
     * Creates a readable String description of this FitVariable.
     *
     * @return a String version of this FitVariable.
     */
    @Override
    public String toString()
    {
        String result = "Name=" + this.name;
        if(this.min != -Double.MAX_VALUE)
            result += "; min=" + this.min;
        if(this.max != Double.MAX_VALUE)
            result += "; max=" + this.max;
        result += "; init. guess=" + this.initialGuess;
        result += "; output scale=" + this.scale;
        
        return result;
        
    } // toString() method
    
    /**
     * Clones this object.
     *
     * @return a cloned object.
     */
    @Override
    public Object clone()
    {
        // Delegates to copy() so that both methods return identical copies.
        return this.copy();
    }
    
} // FitVariable class
