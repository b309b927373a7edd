/*
 * Renders Velocity templates against a map of values and returns the output in a StringWriter. The
 * two velocity overloads call Velocity.evaluate, which uses Velocity's singleton runtime, through
 * reflection; they only log failures and return whatever was written. velocityEngine instead uses
 * this class's own VelocityEngine, initialized once with default settings when the class loads,
 * and lets its errors propagate.
 */
package kd.taxc.tctrc.common.util;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;

public class VelocityUtils {
    private static final Log LOGGER = LogFactory.getLog(VelocityUtils.class); 
    /**
     * Shared by all callers of velocityEngine, and initialized in the static block before any
     * method can run.
     */
    private static VelocityEngine engine = new VelocityEngine();
	
	static {  //静态代码块  优先级主要取决于代码的解析和执行顺序。当一个类被加载时，Java 虚拟机（JVM）会按照类里代码的从上到下的顺序依次执行静态代码块
		engine.init();
	} 
	
	/**
	 * 给velocity替换值
	 * @Title velocity 
	 * @param data
	 * @param reader
	 * @return StringWriter
	 */
	public static StringWriter velocity(Map<String, Object> data, Reader reader){
		// A null map becomes an empty context, so every reference in the template is left
		// unresolved and rendered as written.
		VelocityContext context = new VelocityContext(data == null? new HashMap<String, Object>() : data);
		StringWriter stringWriter = new StringWriter();
		
		try {
			// 通过反射调用 Velocity.evaluate
			Velocity v = new Velocity();
			// The method is found by its exact parameter types. If the lookup or the call fails,
			// the error is only logged, and the returned writer may hold partial output or none.
			Method evaluate = v.getClass().getDeclaredMethod("evaluate", Context.class, Writer.class, String.class, Reader.class);
			// "mystring" is only the template name that Velocity reports in its log and error
			// messages.
			evaluate.invoke(v, context, stringWriter, "mystring", reader);
		} catch (Exception e) {
			LOGGER.error("===kd.taxc.tctrc.common.util.VelocityUtils.velocity(java.util.Map<java.lang.String,java.lang.Object>, java.io.Reader)===error:{}", e.getMessage(), e);
		} 
		return stringWriter;
	}
	
	/**
	 * 给velocity替换值
	 * @Title velocity 
	 * @param data
	 * @param json
	 * @return StringWriter
	 */
	public static StringWriter velocity(Map<String, Object> data, String json){
		VelocityContext context = new VelocityContext(data == null? new HashMap<String, Object>() : data);
		StringWriter stringWriter = new StringWriter();
		
		try {
			// 通过反射调用 Velocity.evaluate
			Velocity v = new Velocity();
			Method evaluate = v.getClass().getDeclaredMethod("evaluate", Context.class, Writer.class, String.class, Reader.class);
			// The text is wrapped in a StringReader so it goes through the same reflective
			// evaluate call as the Reader overload.
			evaluate.invoke(v, context, stringWriter, "mystring", new StringReader(json));
		} catch (Exception e) {
			LOGGER.error("===kd.taxc.tctrc.common.util.VelocityUtils.velocity(java.util.Map<java.lang.String,java.lang.Object>, java.lang.String)===error:{}", e.getMessage(), e);
		}
		
		return stringWriter;
	}
	
	
	
	/**
	 * 给velocity替换值
	 * @Title velocityEngine 
	 * @param data
	 * @param json
	 * @return StringWriter
	 */
	public static StringWriter velocityEngine(Map<String, Object> data, String json){
		VelocityContext context = new VelocityContext(data == null? new HashMap<>() : data);
		StringWriter writer = new StringWriter();
		// Unlike the overloads above, this method does not catch exceptions thrown by evaluate.
		engine.evaluate(context, writer, "mystring", json);
		return writer;
	}
}
