/*
 * Chooses the icon image shown for a world object in the 3D layer. Objects whose type renderer is
 * a MovementRenderer try three sources in turn: a wreck icon for sunk or wrecked ships and
 * submarines, then a tint read back from the renderer after its configure method is called
 * reflectively, then the subtype or type icon. Other objects get the subtype icon when present,
 * else the type icon.
 */
package org.cymetix.manager.display.render3d;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Condition;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.engine.tools.AppearanceAssistant;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.model.technology.vehicle.Ship;
import org.cymetix.model.technology.vehicle.Submarine;
import org.cymetix.model.world.location.relationship.MovementRenderer;
import org.cymetix.model.world.structure.relationship.StructureData;

/**
 * Adapter that applies the Java 2D icon fallback rules for the 3D layer.
 *
 * <p>The adapter reads movement-renderer state reflectively.</p>
 */
final class ObjectIcon3DAdapter {
    /**
     * Resolved once at class load. If the field is missing or cannot be made accessible it stays
     * null, read then yields null, and movement objects skip recoloring.
     */
    private static final Field MOVEMENT_COLOR_FOR_ICON_FIELD = field(MovementRenderer.class, "colorForIcon");

    private ObjectIcon3DAdapter() {
    }

    static BufferedImage iconFor(RRObject object, CalendarDate date) {
        if (object == null) {
            return null;
        }
        if (object.type().renderer() instanceof MovementRenderer movementRenderer) {
            return movementIconFor(object, date, movementRenderer);
        }
        if (object.subtype() != null && object.subtype().icon() != null) {
            return object.subtype().icon();
        }
        return object.type().icon();
    }

    private static BufferedImage movementIconFor(RRObject object, CalendarDate date, MovementRenderer movementRenderer) {
        BufferedImage conditionIcon = conditionIconFor(object, date);
        if (conditionIcon != null) {
            return conditionIcon;
        }

        // A null color means no tint applies. The sentinel is matched by identity, so an equal
        // Color that is a different instance is used as the tint itself rather than replaced by
        // object.color().
        Color colorForIcon = configuredColorForIcon(object, date, movementRenderer);
        if (colorForIcon != null) {
            Color iconColor = colorForIcon == AppearanceAssistant.USE_OBJECT_COLOR
                    ? object.color()
                    : colorForIcon;
            return Renderer.getRecoloredIcon(object.type().icon(), iconColor);
        }
        if (object.subtype() != null && object.subtype().icon() != null) {
            return object.subtype().icon();
        }
        return object.type().icon();
    }

    private static BufferedImage conditionIconFor(RRObject object, CalendarDate date) {
        StructureData appearance = object.stateOn(date).appearance(StructureData.class);
        Condition condition = appearance == null ? Condition.NORMAL : appearance.condition();
        // A missing StructureData counts as NORMAL. A sunk Submarine.TYPE object gets the ship
        // wreck icon, while a WRECKED object of another type gets null here and moves on to the
        // color step.
        if ((condition == Condition.SUNK || condition == Condition.WRECKED)
                && (object.type() == Ship.TYPE || object.type() == Submarine.TYPE)) {
            return Ship.ShipWreckIcon;
        }
        return null;
    }

    private static Color configuredColorForIcon(RRObject object, CalendarDate date, MovementRenderer movementRenderer) {
        // Locking the renderer keeps configure and the field read together for every caller that
        // also locks it, so no such caller can run configure in between.
        synchronized (movementRenderer) {
            invokeConfigure(object, date, movementRenderer);
            return read(movementRenderer, MOVEMENT_COLOR_FOR_ICON_FIELD, Color.class, null);
        }
    }

    private static void invokeConfigure(RRObject object, CalendarDate date, MovementRenderer movementRenderer) {
        // Looked up on each call, starting from the runtime class. If the method is absent, or if
        // invoke fails and the exception is only printed, the field is still read with whatever
        // value it holds.
        Method configure = method(movementRenderer.getClass(), "configure", RRObject.class, CalendarDate.class);
        if (configure == null) {
            return;
        }
        try {
            configure.invoke(movementRenderer, object, date);
        } catch (ReflectiveOperationException | SecurityException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tries getDeclaredMethod on each class from type upward, so non-public methods are found too.
     * The walk stops once a class is not MovementRenderer or a subclass of it.
     */
    private static Method method(Class<?> type, String name, Class<?>... parameterTypes) {
        Class<?> current = type;
        while (current != null && MovementRenderer.class.isAssignableFrom(current)) {
            try {
                Method method = current.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException | SecurityException ex) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    private static Field field(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException | SecurityException ex) {
            return null;
        }
    }

    /**
     * Returns fallback when field is null, when the value is null or not an instance of type, or
     * when access fails.
     */
    private static <T> T read(Object target, Field field, Class<T> type, T fallback) {
        if (field == null) {
            return fallback;
        }
        try {
            Object value = field.get(target);
            return type.isInstance(value) ? type.cast(value) : fallback;
        } catch (IllegalAccessException | SecurityException ex) {
            return fallback;
        }
    }
}
