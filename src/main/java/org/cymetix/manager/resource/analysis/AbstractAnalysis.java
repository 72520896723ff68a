/*
 * Gives analyses a shared Swing panel base that holds suppliers for a data source and its editor
 * and declares two abstract steps, config and perform, for subclasses to implement. Two runtime
 * annotations, Name and Usage, label each analysis class.
 */
package org.cymetix.manager.resource.analysis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.Supplier;

import javax.swing.JPanel;

import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceEditor;

/**
 * Additional notes:
 *
 * The 'Name' annotation should provide an unique identifier for this analysis.
 *
 * The 'Usage' annotation should describe any end-user instructions for using this analysis.
 */
@AbstractAnalysis.Name("Analysis")
@AbstractAnalysis.Usage("")
@DataSource.Icon("/org/cymetix/manager/palette/feather/file_text_icon.svg")
public abstract class AbstractAnalysis extends JPanel
{
    /**
     * Stored as suppliers, so the source and editor are obtained only when a subclass calls get(),
     * not when the panel is built.
     */
    protected final Supplier<DataSource> dataSource;
    protected final Supplier<DataSourceEditor> editor;

    public AbstractAnalysis(Supplier<DataSource> dataSource, Supplier<DataSourceEditor> editor) {
        this.dataSource = dataSource;
        this.editor = editor;
    }

    protected abstract void config();

    protected abstract void perform();

    /**
     * Being inherited and kept at runtime, a subclass without its own Name still reports
     * "Analysis" through getAnnotation.
     */
    @Inherited
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Name
    {
        String value() default "";
    }

    @Inherited
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Usage
    {
        String value() default "";
    }
}
