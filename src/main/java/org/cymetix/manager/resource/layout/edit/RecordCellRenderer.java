/*
 * Turns a value into a label's text, icon and foreground colour by switching on its runtime type.
 * A reflected Field is first reduced to the type it holds, and its MeaningOfNull annotation, if
 * any, becomes the wording shown when only a type, not a value, is known. Class values get
 * placeholder text built from the class and that wording. The two wrapper records re-enter
 * configure on their inner value and then adjust the result, and any other object falls back to
 * toString with optional colour markers. The text used for null is set through
 * useTextForNullValue.
 */
package org.cymetix.manager.resource.layout.edit;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.WildcardType;
import java.time.format.DateTimeFormatter;

import javax.swing.ImageIcon;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.parse.llm.Question;
import org.cymetix.manager.sidebar.list.BasicCellRenderer;

public class RecordCellRenderer extends BasicCellRenderer {
    /**
     * defaultFont and the default colours are only passed on to the recursive calls for wrapper
     * values; no case here reads them directly. Returns this renderer once configured.
     */
    @Override
    protected Component configure(Object value, Font defaultFont, Color defaultForegroundColor, Color defaultBackgroundColor) {
        String meaningOfNull = null; // when RecordPosition is null, display the meaning it's input can have
        // Only a Field carries the annotation, so meaningOfNull stays null for every other value.
        if (value instanceof Field field) {
            value = field.getType();
            // For a field typed Class<? extends X> the declared type is just Class.class, so the
            // generic signature is taken instead to reach X.
            if (value == Class.class && field.getGenericType() instanceof ParameterizedType gpt) value = gpt;
            // The first type argument, if a wildcard, is replaced by its first upper bound, else
            // its first lower bound; e.g. Class<? extends RRObjectType> becomes RRObjectType.class
            // and lands in the Class case. A non-wildcard argument leaves the ParameterizedType
            // itself, which reaches the default case.
            if (value instanceof ParameterizedType pt)
                if (pt.getActualTypeArguments() != null && pt.getActualTypeArguments().length > 0)
                    if (pt.getActualTypeArguments()[0] instanceof WildcardType wt)
                        value = wt.getUpperBounds() != null && wt.getUpperBounds().length > 0 ? wt.getUpperBounds()[0] : wt.getLowerBounds() != null && wt.getLowerBounds().length > 0 ? wt.getLowerBounds()[0] : null; // extract from WildcardType
            // Kept for the Class case, where it stands in for an unset value and is drawn red if
            // it mentions Required or Error.
            if (field.isAnnotationPresent(MetaDataAnnotations.MeaningOfNull.class)) meaningOfNull = field.getAnnotation(MetaDataAnnotations.MeaningOfNull.class).value();
        }
        // Pattern switch: the first matching case wins, and case null catches a null value so the
        // default case never sees one.
        switch (value) {
            case null -> {
                setText(textForNullValue);
                setIcon(null);
                setForeground(Color.LIGHT_GRAY);
            }
            case RRObject object -> {
                final var type = object.type();
                setText(object.name().getDisplaySpelling());
                // A width of -1 keeps the icon's aspect ratio while scaling it to 22 pixels high.
                setIcon(new ImageIcon(type.icon().getScaledInstance(-1, 22, Image.SCALE_DEFAULT)));
            }
            case RRObjectType type -> {
                setText(type.shortName());
                setIcon(new ImageIcon(type.icon().getScaledInstance(-1, 22, Image.SCALE_DEFAULT)));
            }
            case RRObjectSubType type -> {
                setText(type.shortName());
                // Subtypes without their own image share ICON_SUBTYPE.
                setIcon(type.icon() == null ? ICON_SUBTYPE : new ImageIcon(type.icon().getScaledInstance(-1, 22, Image.SCALE_DEFAULT)));
            }
            case DataSource dataSource -> {
                setText(dataSource.name());
                setIcon(null);
                // The icon comes from a DataSource.Icon annotation on the concrete class: an .svg
                // path is drawn at 20 by 20 with FlatSVGIcon, any other path is loaded through
                // Source.getIcon, and an unannotated source gets ICON_DOCUMENT.
                if (dataSource.getClass().getAnnotation(DataSource.Icon.class) != null) {
                    if (dataSource.getClass().getAnnotation(DataSource.Icon.class).value().endsWith(".svg"))
                        setIcon(new FlatSVGIcon(dataSource.getClass().getAnnotation(DataSource.Icon.class).value(), 20, 20));
                    else setIcon(new ImageIcon(Source.getIcon(dataSource.getClass().getAnnotation(DataSource.Icon.class).value())));
                } else setIcon(ICON_DOCUMENT);
            }
            case Citation citation -> {
                setText(citation.name);
                setIcon(ICON_CITATION);
            }
            case DateTimeFormatter formatter -> {
                setText("Custom Format");
                setIcon(ICON_DATE);
            }
            case CalendarDate date -> {
                setText(date.toString());
                setIcon(ICON_DATE);
            }
            case RecordPosition position -> {
                setText(position.value());
                setIcon(ICON_FIELD);
            }
            case DataLayout.Field layoutField -> {
                setText(layoutField.knownAs());
                setIcon(ICON_FIELD);
            }
            case Question question -> {
                setText(question.text);
                setIcon(ICON_QUESTION);
            }
            // A bare class means a slot whose type is known but whose value is not; the checks
            // below run in order and a later match overwrites the text, colour or icon set by an
            // earlier one.
            case Class c -> {
                setText(""); // clear by default
                setIcon(null);
                if (meaningOfNull != null) {
                    setText(meaningOfNull);
                    setForeground(Color.LIGHT_GRAY);
                    if (meaningOfNull.contains("Required") || meaningOfNull.contains("Error")) setForeground(Color.RED);
                }
                if (RRObjectType.class.isAssignableFrom(c)) {
                    try {
                        // Reads a public static field named TYPE; a missing field, a non-static
                        // field or a value that is not an RRObjectType all throw and land in the
                        // catch.
                        final var type = (RRObjectType) c.getField("TYPE").get(null);
                        setText(type.shortName());
                        setIcon(new ImageIcon(type.icon().getScaledInstance(-1, 22, Image.SCALE_DEFAULT)));
                    } catch (Exception ex) {
                        // no static value at "TYPE"
                        setText("Not set");
                        setForeground(Color.LIGHT_GRAY);
                        setIcon(null);
                        if (meaningOfNull != null) {
                            setText(meaningOfNull);
                            if (meaningOfNull.contains("Required") || meaningOfNull.contains("Error")) setForeground(Color.RED);
                        }
                    }
                }
                // Class names are shown as they are except two that get spaced wording; a
                // MeaningOfNull text still takes precedence.
                if (RecordPosition.class.isAssignableFrom(c)) {
                    setText(c.getSimpleName());
                    if ("JSONKeyFromField".equals(getText())) setText("JSON Key");
                    if ("TextSection".equals(getText())) setText("Text Section");
                    setIcon(ICON_FIELD);
                    if (meaningOfNull != null) {
                        setText(meaningOfNull);
                        if (meaningOfNull.contains("Required") || meaningOfNull.contains("Error")) setForeground(Color.RED);
                    }
                }
                if (DataLayout.Field.class.isAssignableFrom(c)) {
                    // Every occurrence of Field is stripped from the simple name, so a class named
                    // DateField would show as Date.
                    setText(((Class<?>) value).getSimpleName().replace("Field", ""));
                    setIcon(ICON_FIELD);
                }
                // A Question slot with no value is flagged as Required in red, whatever
                // meaningOfNull said.
                if (c == Question.class) {
                    setText("Required");
                    setForeground(Color.RED);
                    setIcon(ICON_QUESTION);
                }
                if (c == CalendarDate.class || c == DateTimeFormatter.class) setIcon(ICON_DATE);
                if (c == Citation.class) setIcon(ICON_CITATION);
                if (c == DataSource.class) setIcon(ICON_DOCUMENT);
            }
            case IndentationWrapper wrapper -> {
                // The wrapped value is rendered first; then nine spaces are prepended to its text
                // and the icon-text gap is set to -30, drawing the text 30 pixels closer to the
                // icon than a zero gap would.
                configure(wrapper.value(), defaultFont, defaultForegroundColor, defaultBackgroundColor);
                setText("         " + getText());
                setIconTextGap(-30);
            }
            case InactiveWrapper wrapper -> {
                // Renders the wrapped value, then greys it over whatever colour that value's case
                // chose.
                configure(wrapper.value(), defaultFont, defaultForegroundColor, defaultBackgroundColor);
                setForeground(Color.GRAY);
            }
            default -> {
                setText(value.toString());
                setIcon(null);
                // A leading <grey> or <red> marker is removed and sets the colour, e.g.
                // <red>Missing shows Missing in red.
                if (value.toString().startsWith("<grey>")) {
                    setText(value.toString().substring("<grey>".length()));
                    setForeground(Color.LIGHT_GRAY);
                }
                if (value.toString().startsWith("<red>")) {
                    setText(value.toString().substring("<red>".length()));
                    setForeground(Color.RED);
                }
            }
        }
        return this;
    }

    /**
     * Text shown for a null value; empty unless set.
     */
    private String textForNullValue = "";

    /**
     * Returns this so the call can be chained onto construction.
     */
    public RecordCellRenderer useTextForNullValue(String textForNullValue) {
        this.textForNullValue = textForNullValue;
        return this;
    }
}
