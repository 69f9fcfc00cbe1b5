/* Stand-in for the data-service engine's compiler service: only the members this module calls. */
package com.rentedex.datamagic.engine.service.impl;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import com.rentedex.datamagic.engine.domain.DataMagicSourceCode;
import com.rentedex.datamagic.engine.domain.base.CompilerException;
import com.rentedex.datamagic.engine.loader.PrivateClassLoader;
import com.rentedex.datamagic.engine.service.CompilerService;

/**
 * Compiles generated sources with the JDK's compiler (javax.tools) into an output folder. The class
 * path is the program's own, the folders of the given loader and the output folder itself.
 */
public class CompilerServiceImpl implements CompilerService {

    private final PrivateClassLoader classLoader;
    private final File outputFolder;

    public CompilerServiceImpl(PrivateClassLoader classLoader, File outputFolder) {
        this.classLoader = classLoader;
        this.outputFolder = outputFolder;
    }

    @Override
    public void compiler(Collection<DataMagicSourceCode> sources) throws CompilerException {
        if (sources == null || sources.isEmpty()) {
            return;
        }
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            throw new CompilerException("No Java compiler: the program must run on a JDK.");
        }
        if (!outputFolder.exists() && !outputFolder.mkdirs()) {
            throw new CompilerException("Cannot create the output folder " + outputFolder);
        }
        List<JavaFileObject> units = new ArrayList<JavaFileObject>();
        for (DataMagicSourceCode source : sources) {
            if (source == null || source.getName() == null || source.getSource() == null) {
                continue;
            }
            units.add(new SourceObject(source.getName(), source.getSource()));
        }
        if (units.isEmpty()) {
            return;
        }
        List<String> options = new ArrayList<String>();
        options.add("-encoding");
        options.add("UTF-8");
        options.add("-nowarn");
        options.add("-parameters");
        options.add("-proc:none");
        options.add("-d");
        options.add(outputFolder.getPath());
        options.add("-classpath");
        options.add(classPath());
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
        StringWriter out = new StringWriter();
        StandardJavaFileManager fileManager = compiler.getStandardFileManager(diagnostics, Locale.ROOT, StandardCharsets.UTF_8);
        boolean ok;
        try {
            ok = compiler.getTask(out, fileManager, diagnostics, options, null, units).call();
        } finally {
            try {
                fileManager.close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
        if (!ok) {
            StringBuilder message = new StringBuilder("Compiling generated sources failed:");
            for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
                if (d.getKind() == Diagnostic.Kind.ERROR) {
                    message.append('\n').append(d.getSource() == null ? "" : d.getSource().getName()).append(':')
                            .append(d.getLineNumber()).append(": ").append(d.getMessage(Locale.ROOT));
                }
            }
            if (out.getBuffer().length() > 0) {
                message.append('\n').append(out);
            }
            throw new CompilerException(message.toString());
        }
    }

    private String classPath() {
        Set<String> entries = new LinkedHashSet<String>();
        entries.add(outputFolder.getPath());
        if (classLoader != null) {
            entries.addAll(classLoader.getClassPaths());
        }
        for (ClassLoader l = classLoader; l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader) {
                for (URL url : ((URLClassLoader) l).getURLs()) {
                    if ("file".equals(url.getProtocol())) {
                        try {
                            entries.add(new File(url.toURI()).getPath());
                        } catch (URISyntaxException | IllegalArgumentException e) {
                            entries.add(url.getPath());
                        }
                    }
                }
            }
        }
        String own = System.getProperty("java.class.path");
        if (own != null) {
            for (String entry : own.split(File.pathSeparator)) {
                if (!entry.isEmpty()) {
                    entries.add(entry);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String entry : entries) {
            if (sb.length() > 0) {
                sb.append(File.pathSeparator);
            }
            sb.append(entry);
        }
        return sb.toString();
    }

    /** A source held in memory, named by its full class name. */
    private static final class SourceObject extends SimpleJavaFileObject {

        private final String code;

        SourceObject(String className, String code) {
            super(URI.create("string:///" + className.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
            this.code = code;
        }

        @Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors) {
            return code;
        }
    }
}
