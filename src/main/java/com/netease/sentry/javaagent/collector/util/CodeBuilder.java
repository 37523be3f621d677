/*
 * Builds code text in a single StringBuilder. Each method appends one fragment and returns this,
 * so calls chain in the order the code should read. Block-opening methods (_if, _for, _try,
 * _startBlock) leave a brace open, and the caller must close each one with _endBlock or one of its
 * aliases. build returns the text as written. Nothing clears the buffer, so one instance yields
 * one snippet.
 */
package com.netease.sentry.javaagent.collector.util;

import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;

/**
 * @description just for easily building bytecode.
 */
public class CodeBuilder {
    private static final String TAB = "\t";

    public static CodeBuilder builder() {
        return new CodeBuilder(false);
    }

    public static CodeBuilder builder(boolean addIndent) {
        return new CodeBuilder(addIndent);
    }
    
    /*--------------- building code --------------------*/
    
    private StringBuilder codeBuilder = new StringBuilder();
    private String pkg;
    private boolean addIndent = false;
    private String indent = "";

    public CodeBuilder(boolean addIndent) {
        this.addIndent = addIndent;
    }

    /*--------------- var --------------------*/

    public CodeBuilder var(CtClass type, String name, String initCode) {
        return var(type.getName(), name, initCode);
    }

    /**
     * Writes a declaration and adds an initializer only when initCode is not blank, so var("int",
     * "i", "0") gives "int i = 0;" followed by a newline.
     */
    public CodeBuilder var(String type, String name, String initCode) {

        codeBuilder.append(type).append(" ").append(name);
        if (StringUtils.isNotBlank(initCode)) {
            codeBuilder.append(" = ").append(initCode);
        }
        codeBuilder.append(";").append("\n");
        return this;
    }

    /*--------------- line --------------------*/

    public CodeBuilder line(String code) {
        // A semicolon is added only when the code does not already end with one, so line("a()")
        // and line("a();") both give "a();".
        codeBuilder.append(code).append(code.endsWith(";") ? "" : ";").append("\n");
        return this;
    }

    /*--------------- call --------------------*/
    
    public CodeBuilder callStatic(Class cls, String method, String... args) {
        // Uses the canonical class name and joins args with commas, so callStatic(Math.class,
        // "max", "a", "b") gives "java.lang.Math.max(a,b);".
        codeBuilder.append(cls.getCanonicalName())
                .append(".").append(method)
                .append("(").append(StringUtils.join(args, ",")).append(
                ");").append("\n");
        return this;
    }

    /**
     * Writes only "returnVar = " before the call, with no type, so the variable must be declared
     * earlier, for instance with var.
     */
    public CodeBuilder callStatic(String returnVar, Class cls, String method, String... args) {
        codeBuilder.append(returnVar)
                .append(" = ");
        
        return callStatic(cls, method, args);
    }

    /*-------------------- cast -----------------------*/
    
    public CodeBuilder cast(String typeName, String varName, String target){
        // cast("String", "s", "o") gives "String s = (String)o;".
        codeBuilder.append(typeName).append(" ").append(varName)
                .append(" = (").append(typeName).append(")").append(target)
                .append(";\n");
        
        return this;
    }

    /*--------------- control flow --------------------*/
    public CodeBuilder _for(String line) {
        codeBuilder.append("for(").append(line).append("){").append("\n");
        return this;
    }

    public CodeBuilder _if(String condition, Object... args) {
        // The condition goes through format, so _if("i > %d", 3) gives "if(i > 3){", while a call
        // without args uses the text as given.
        codeBuilder.append("if(").append(format(condition,args)).append("){").append("\n");
        return this;
    }

    public CodeBuilder _else() {
        codeBuilder.append("} else {").append("\n");
        return this;
    }

    public CodeBuilder _elseIf(String condition, Object... args) {
        codeBuilder.append("} else if(").append(format(condition,args)).append("){").append("\n");
        return this;
    }

    public CodeBuilder _try() {
        codeBuilder.append("try {").append("\n");
        return this;
    }

    public CodeBuilder _catch(Class<? extends Throwable> cls, String varName) {
        // Closes the block before it and opens the catch body, which the caller must close; the
        // three-argument overload does that.
        codeBuilder.append("} catch(").append(cls.getCanonicalName())
                .append(" ").append(varName).append(") {").append("\n");
        return this;
    }

    public CodeBuilder _catch(Class<? extends Throwable> cls, String varName, String codeInCatch) {
        // Writes the whole catch, including its closing brace, so the next call starts after the
        // catch block.
        _catch(cls, varName);
        if (StringUtils.isNotBlank(codeInCatch)) {
            line(codeInCatch);
        }
        return _endBlock();
    }
    
    public CodeBuilder _catchBlock() {
        // _try().line("a()")._catchBlock() gives "try {", "a();", "} catch(java.lang.Throwable e)
        // {" and "}" on four lines.
        return _catch(Throwable.class, "e", "");
    }

    public CodeBuilder _catch(String codeInCatch) {
        return _catch( Throwable.class, "t", codeInCatch);
    }

    public CodeBuilder _endCatch() {
        return _endBlock();
    }

    public CodeBuilder _finally() {
        // Adds no closing brace for the block before it, so that block must already be closed, as
        // the three-argument _catch does.
        codeBuilder.append(" finally {\n");
        return this;
    }

    public CodeBuilder _endFinally() {
        return _endBlock();
    }

    public CodeBuilder _startBlock() {
        codeBuilder.append("{").append("\n");
        return this;
    }
    
    public CodeBuilder _endIf() {
        return _endBlock();
    }
    
    public CodeBuilder _endFor() {
        return _endBlock();
    }
    
    public CodeBuilder _endBlock() {
        codeBuilder.append("}").append("\n");
        return this;
    }

    public String build() {
        return codeBuilder.toString();
    }
    
    public String buildBlock(){
        // Returns the buffer wrapped in braces, but the closing brace is appended to the buffer
        // itself, so a later build or buildBlock call includes it.
        return "{"+codeBuilder.append("}");
    }

    private StringBuilder indentBuilder() {
        if (addIndent) {
            return codeBuilder.append(indent);
        }
        return codeBuilder;
    }

    private void incIndent() {
        indent += TAB;
    }

    private void decIndent() {
        indent = indent.length() <= 1 ? "" : indent.substring(0, indent.length() - 1);
    }

    private String format(String str, Object... args){
        // Null or empty args return str unchanged, so a literal % in a condition passes through
        // when no args are given.
        return args == null || args.length == 0 ? str : String.format(str,args);
    }
}
