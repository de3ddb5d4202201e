/*
 * Registry of the EJB-QL built-in functions, keyed by upper-case name. Each function checks its
 * argument count and types in accept and reports a fixed return type. toSQL writes JDBC escape
 * syntax of the form {fn NAME(args)}. The static initializer fills the table once when the class
 * loads; lookups afterwards only read it.
 */
package com.fensalor.ejb.ejbql;

import java.util.Hashtable;

/**
 * This is an EJB-QL standard function.
 */
abstract class Function {
    /**
     * Filled only by the static initializer below; lookups never change it.
     */
    private static Hashtable<String, Function> funcTable = new Hashtable<>();

    public abstract String getName();
    public abstract Class getReturnType();
    public abstract void accept(Expression[] arguments) throws ParseException;
    /**
     * Arguments are separated by a bare comma, so CONCAT of a and b gives "{fn CONCAT(a,b)}"; an
     * empty argument array gives "{fn NAME()}".
     */
    public void toSQL(Expression[] arguments, StringBuffer buffer) {
        buffer.append("{fn ").append(getName());
        buffer.append("(");
        for (int i = 0; i < arguments.length; i++) {
            if (i > 0) buffer.append(",");
            arguments[i].toSQL(buffer);
        }
        buffer.append(")}");
    }

    public static Function lookupFunction(String name) {
        // The name is upper-cased, so "concat" and "Concat" both find CONCAT; an unknown name
        // returns null.
        return funcTable.get(name.toUpperCase());
    }

    private static class Concat extends Function {
        public String getName() {
            return "CONCAT";
        }
        
        public Class getReturnType() {
            return Types.STRING_OBJECT_TYPE;
        }
        
        /**
         * Requires exactly two arguments, both string-typed.
         */
        public void accept(Expression[] arguments) throws ParseException {
            if (arguments.length != 2)
                throw new ParseException("Illegal argument count");
            
            if (Types.isStringType(arguments[0].getType()) &&
                Types.isStringType(arguments[1].getType()))
                return;
            
            throw new ParseException("Illegal argument type");
        }
    }

    private static class Substring extends Function {
        public String getName() {
            return "SUBSTRING";
        }
        
        public Class getReturnType() {
            return Types.STRING_OBJECT_TYPE;
        }
        
        public void accept(Expression[] arguments) throws ParseException {
            // Accepts two or three arguments: a string, then a numeric start and an optional
            // numeric length.
            if (arguments.length < 2 || arguments.length > 3)
                throw new ParseException("Illegal argument count");
            
            // When only two arguments are given, the third-argument check is skipped by the length
            // test.
            if (Types.isStringType(arguments[0].getType()) &&
                Types.isNumericType(arguments[1].getType()) &&
                (arguments.length != 3 ||
                 Types.isNumericType(arguments[2].getType())))
                return;
            
            throw new ParseException("Illegal argument type");
        }
    }

    private static class Length extends Function {
        public String getName() {
            return "LENGTH";
        }
        
        public Class getReturnType() {
            // LENGTH is typed as a primitive int whatever the argument.
            return Types.INTEGER_PRIMITIVE_TYPE;
        }
        
        public void accept(Expression[] arguments) throws ParseException {
            if (arguments.length != 1)
                throw new ParseException("Illegal argument count");
            
            if (Types.isStringType(arguments[0].getType()))
                return;
            
            throw new ParseException("Illegal argument type");
        }
    }

    private static class Locate extends Function {
        public String getName() {
            return "LOCATE";
        }
        
        public Class getReturnType() {
            return Types.INTEGER_PRIMITIVE_TYPE;
        }
        
        public void accept(Expression[] arguments) throws ParseException {
            // Accepts two string arguments and an optional numeric third one.
            if (arguments.length < 2 || arguments.length > 3)
                throw new ParseException("Illegal argument count");
            
            if (Types.isStringType(arguments[0].getType()) &&
                Types.isStringType(arguments[1].getType()) &&
                (arguments.length != 3 ||
                 Types.isNumericType(arguments[2].getType())))
                return;
            
            throw new ParseException("Illegal argument type");
        }
    }

    private static class Abs extends Function {
        public String getName() {
            return "ABS";
        }
        
        public Class getReturnType() {
            // ABS is typed as a primitive float whatever its argument, so ABS of an int path is
            // also treated as float.
            return Types.FLOAT_PRIMITIVE_TYPE;
        }
        
        public void accept(Expression[] arguments) throws ParseException {
            if (arguments.length != 1)
                throw new ParseException("Illegal argument count");
            
            if (Types.isNumericType(arguments[0].getType()))
                return;
            
            throw new ParseException("Illegal argument type");
        }
    }

    private static class Sqrt extends Function {
        public String getName() {
            return "SQRT";
        }
        
        public Class getReturnType() {
            // SQRT is typed as a primitive float, like ABS.
            return Types.FLOAT_PRIMITIVE_TYPE;
        }
        
        public void accept(Expression[] arguments) throws ParseException {
            if (arguments.length != 1)
                throw new ParseException("Illegal argument count");
            
            if (Types.isNumericType(arguments[0].getType()))
                return;
            
            throw new ParseException("Illegal argument type");
        }
    }

    private static class Mod extends Function {
        public String getName() {
            return "MOD";
        }
        
        public Class getReturnType() {
            return Types.INTEGER_PRIMITIVE_TYPE;
        }
        
        public void accept(Expression[] arguments) throws ParseException {
            if (arguments.length != 2)
                throw new ParseException("Illegal argument count");
            
            // Stricter than ABS and SQRT: both arguments must be integer types, so a float
            // argument fails here.
            if ( Types.isIntegerType( arguments[0].getType() ) &&
                 Types.isIntegerType( arguments[1].getType() ) )
                return;
            
            throw new ParseException("Illegal argument type");
        }
    }

    static {
        // Keys must match getName() in upper case, because lookupFunction upper-cases the name
        // before the lookup.
        funcTable.put("CONCAT", new Concat());
        funcTable.put("SUBSTRING", new Substring());
        funcTable.put("LENGTH", new Length());
        funcTable.put("LOCATE", new Locate());
        funcTable.put("ABS", new Abs());
        funcTable.put("SQRT", new Sqrt());
        funcTable.put("MOD", new Mod());
    }
}
