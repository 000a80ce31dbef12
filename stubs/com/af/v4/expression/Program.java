package com.af.v4.expression;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlFeatures;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

/**
 * Stand-in for the maker's expression engine, which no registry serves: logic scripts and SQL
 * templates are Apache Commons JEXL scripts here.
 */
public class Program {
    private static final JexlEngine ENGINE = new JexlBuilder()
            .permissions(JexlPermissions.UNRESTRICTED)
            .features(JexlFeatures.createDefault().newInstance(true)).strict(true).create();

    private final String source;
    private JexlScript script;

    public Program(String source) {
        this.source = source;
    }

    /**
     * Compiles the source; a syntax error throws a RuntimeException.
     */
    public void parse() {
        script = ENGINE.createScript(source);
    }

    /**
     * Runs the source with the given variables and returns the value of its last statement.
     */
    public Object run(Map<String, Object> params) {
        if (script == null) {
            parse();
        }
        try {
            return script.execute(new MapContext(params));
        } catch (JexlException e) {
            // A method that the script called threw: its exception is handed on as the target of an
            // InvocationTargetException under the one thrown here, where LogicService.runMain looks.
            if (e.getCause() != null) {
                throw new RuntimeException(e.getMessage(), new InvocationTargetException(e.getCause()));
            }
            throw e;
        }
    }
}
