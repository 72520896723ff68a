/*
 * Picks a size-by-size icon for a data source card from the DataSource.Icon annotation on its
 * runtime class, falling back to bundled SVGs when the annotation is absent; raster icons are
 * scaled smoothly.
 */
package org.cymetix.manager.resource.project;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Image;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;

final class ProjectCardIcons {
    private ProjectCardIcons() {}

    static Icon dataSourceIcon(DataSource dataSource, int size) {
        //SVG
        DataSource.Icon annotation = dataSource.getClass().getAnnotation(DataSource.Icon.class);
        // Without an annotation, image sources get the image glyph and every other source gets the
        // document glyph.
        if (annotation == null && dataSource instanceof DataSource.ThatHasAnImage) {
            return new FlatSVGIcon("org/cymetix/manager/palette/feather/image_icon.svg", size, size);
        } else if (annotation == null) {
            return new FlatSVGIcon("org/cymetix/manager/palette/feather/file_document_icon.svg", size, size);
        }

        //SVG
        String iconPath = annotation.value(); //Resource name
        if (iconPath.endsWith(".svg"))
            return new FlatSVGIcon(iconPath, size, size);

        //PNG/JPG
        String classpathIcon = iconPath.startsWith("/") ? iconPath : "/" + iconPath; //Classpath location
        URL resource = ProjectCardIcons.class.getResource(classpathIcon);
        // When no classpath resource matches, the unmodified annotation value goes to
        // Source.getIcon instead.
        if (resource != null)
            return new ImageIcon(new ImageIcon(resource).getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH));
        else return new ImageIcon(Source.getIcon(iconPath).getScaledInstance(size, size, Image.SCALE_SMOOTH));
    }
}
