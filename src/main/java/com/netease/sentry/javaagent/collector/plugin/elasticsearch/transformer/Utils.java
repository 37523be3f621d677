/*
 * Rewrites a method in place with Javassist so that extra source code runs around its original
 * body. Both helpers copy the method under its old name, carry the annotations over to the copy,
 * rename the original with a suffix and make it private. They then give the copy a body that
 * forwards all arguments ($$) to the renamed original. Callers keep the same signature, while the
 * original logic survives as a private delegate.
 */
package com.netease.sentry.javaagent.collector.plugin.elasticsearch.transformer;

import com.netease.sentry.javaagent.collector.util.JavassistUtil;
import com.netease.sentry.javaagent.thirdparty.javassist.CannotCompileException;
import com.netease.sentry.javaagent.thirdparty.javassist.CtClass;
import com.netease.sentry.javaagent.thirdparty.javassist.CtMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.CtNewMethod;
import com.netease.sentry.javaagent.thirdparty.javassist.NotFoundException;
import com.netease.sentry.javaagent.thirdparty.javassist.bytecode.AccessFlag;

public abstract class Utils {

    /**
     * When isBefore is true, enhanceCode runs before the delegate call; otherwise it runs in a
     * finally block after the call, including when the call throws. For an int method foo with
     * isBefore false, the new body is { try { return foo$sentry($$); } finally { enhanceCode; } }.
     */
    static void enhanceMethod(CtClass methodClass, CtMethod methodOld, String enhanceCode, boolean isBefore) throws NotFoundException, CannotCompileException {
        CtMethod methodNew = CtNewMethod.copy(methodOld, methodClass, null);
        // Annotations are copied explicitly so the public copy keeps the original method's
        // metadata.
        JavassistUtil.copyMethodAnnotationdAttributes(methodOld.getMethodInfo(), methodNew.getMethodInfo());
        methodOld.setName(methodOld.getName() + "$sentry");
        // The private access flag replaces all other modifiers of the renamed method.
        methodOld.setModifiers(AccessFlag.PRIVATE);
        StringBuilder codeBuilder = new StringBuilder();
        codeBuilder.append("{\n");
        if(isBefore) {
            codeBuilder.append(enhanceCode).append(";").append("\n");
            // Void methods get a bare call, because return with a value would not compile there.
            if (methodOld.getReturnType() != CtClass.voidType) {
                codeBuilder.append("return ");
            }
            codeBuilder.append(methodOld.getName()).append("($$);\n");
        } else {
            codeBuilder.append("try {\n");
            if (methodOld.getReturnType() != CtClass.voidType) {
                codeBuilder.append("return ");
            }
            codeBuilder.append(methodOld.getName()).append("($$);\n");
            codeBuilder.append("} finally { \n");
            codeBuilder.append(enhanceCode).append(";").append("\n");
            codeBuilder.append("}").append("\n");
        }
        codeBuilder.append("}");
        methodNew.setBody(codeBuilder.toString());
        methodClass.addMethod(methodNew);
    }

    /**
     * Builds a body with four hooks: beginCode before the try, resultCode after the delegate
     * returns, exceptionCode in the catch before rethrowing, and finallyCode in the finally. Only
     * Exception is caught, so an Error skips exceptionCode but still runs finallyCode. For a
     * method search the body becomes { beginCode try { Object result=null;
     * result=search$Sentry($$); resultCode return result; } catch(Exception e) { exceptionCode
     * throw e; } finally{ finallyCode } }.
     */
    static void enhanceAroundMethod(CtClass ctClass, CtMethod declaredMethod, String beginCode,
        String resultCode, String exceptionCode, String finallyCode)
        throws CannotCompileException, NotFoundException {
        CtMethod methodNew = CtNewMethod.copy(declaredMethod, ctClass, null);
        JavassistUtil.copyMethodAnnotationdAttributes(declaredMethod.getMethodInfo(), methodNew.getMethodInfo());
        // The suffix here is $Sentry, which differs in case from the $sentry used by
        // enhanceMethod.
        declaredMethod.setName(declaredMethod.getName() + "$Sentry");
        declaredMethod.setModifiers(AccessFlag.PRIVATE);
        StringBuilder codeBuilder = new StringBuilder();
        codeBuilder.append("{\n");
        // beginCode sits outside the try, so if it throws, neither exceptionCode nor finallyCode
        // runs.
        codeBuilder.append(beginCode).append("\n");
        codeBuilder.append("try {\n");
        // A local typed to the primitive return type holds the result so resultCode can read it
        // before it is returned; all reference return types share one Object local.
        if (declaredMethod.getReturnType() != CtClass.voidType) {
            if(CtClass.longType == declaredMethod.getReturnType()){
                codeBuilder.append("long result;\n");
            }else if(CtClass.intType == declaredMethod.getReturnType()){
                codeBuilder.append("int result;\n");
            }else if(CtClass.charType == declaredMethod.getReturnType()){
                codeBuilder.append("char result;\n");
            }else if(CtClass.floatType == declaredMethod.getReturnType()){
                codeBuilder.append("float result;\n");
            }else if(CtClass.doubleType == declaredMethod.getReturnType()){
                codeBuilder.append("double result;");
            }else if(CtClass.booleanType == declaredMethod.getReturnType()){
                codeBuilder.append("boolean result;");
            }else if(CtClass.byteType == declaredMethod.getReturnType()){
                codeBuilder.append("byte result;");
            }else if(CtClass.shortType == declaredMethod.getReturnType()){
                codeBuilder.append("short result;");
            }else{
                codeBuilder.append("Object result=null;");
            }
            // The local is named result, and resultCode strings can refer to it by that name.
            codeBuilder.append("result=").append(declaredMethod.getName()).append("($$);\n");
            codeBuilder.append(resultCode).append("\n");
            codeBuilder.append("return result;\n");
        }else{
            codeBuilder.append(resultCode).append("\n");
            codeBuilder.append(declaredMethod.getName()).append("($$);\n");
        }
        codeBuilder.append("} catch(Exception e) { \n");
        codeBuilder.append(exceptionCode).append("\n");
        codeBuilder.append("throw e;").append("\n");
        codeBuilder.append("} finally{").append("\n");
        codeBuilder.append(finallyCode).append("\n");
        codeBuilder.append("}\n ");
        codeBuilder.append("}\n");
        methodNew.setBody(codeBuilder.toString());
        ctClass.addMethod(methodNew);
    }
}
