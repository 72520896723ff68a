/*
 * Renders list entries by picking a text and icon from the runtime type of each value, using a
 * pattern switch. Assets whose name is in the given set, and the "New model..." string, get a
 * tinted icon and a blue foreground. A Pair is not drawn by this renderer at all: the shared
 * jProperty component is filled and returned instead.
 */
package org.cymetix.manager.object.view.list;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Set;

import org.cymetix.api.data.element3d.Asset;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.api.data.material.Material;
import org.cymetix.manager.sidebar.list.BasicCellRenderer;
import org.cymetix.manager.util.Pair;

public class AssetCellRenderer extends BasicCellRenderer {

	private static final Color USER_GENERATED_COLOR = new Color(60, 80, 150);
	private static final FlatSVGIcon icon_asset_user =
			new FlatSVGIcon("org/cymetix/manager/palette/iconfinder/asset.svg", 22, 22);
	static {
		// The filter maps every colour of the SVG to USER_GENERATED_COLOR, so the icon draws in
		// one tint; the static block runs once at class load, after both fields above are set.
		icon_asset_user.setColorFilter(new FlatSVGIcon.ColorFilter(c -> USER_GENERATED_COLOR));
	}
	
	/**
	 * Compared against Asset.asset. The no-argument constructor passes an immutable empty set, so
	 * no asset is marked.
	 */
	private final Set<String> userGeneratedAssetNames;

	public AssetCellRenderer() {
		this(Set.of());
	}

	public AssetCellRenderer(final Set<String> userGeneratedAssetNames) {
		this.userGeneratedAssetNames = userGeneratedAssetNames;
	}
	
	@Override
	protected Component configure(
			final Object value,
			final Font defaultFont,
			final Color defaultForegroundColor,
			final Color defaultBackgroundColor) {
		// Cases are tried top to bottom and the first match wins, so a value matching several case
		// types takes the earliest one.
		switch (value) {
		// Without an explicit null case a pattern switch throws NullPointerException on null.
		case null -> {
			this.setText("");
			this.setIcon(null);
		}
		case Asset asset -> {
			this.setText(asset.toString());

			if (userGeneratedAssetNames.contains(asset.asset)) {
				this.setForeground(USER_GENERATED_COLOR);
				this.setIcon(icon_asset_user);

				// Leaves the switch so the plain ICON_ASSET below does not replace the tinted
				// icon.
				break;
			}

			this.setIcon(ICON_ASSET);
		}
		case Model m -> {
			// Keeps only what follows the last slash: "models/ship/hull.glb" gives "<SimpleName>:
			// hull.glb". With no slash, lastIndexOf is -1, so the whole string is kept.
			this.setText(m.getClass().getSimpleName() + ": " + (m.gltfModelSource==null ? "" : m.gltfModelSource.substring(m.gltfModelSource.lastIndexOf('/')+1)));
			this.setIcon(ICON_ASSET);
		}
		case Element3D e3d -> {
			this.setText(e3d.getClass().getSimpleName());
			this.setIcon(ICON_POLYGON);
		}
		case Material m -> {
			this.setText(m.name());
			this.setIcon(ICON_TEXTURE);
		}
		case Class c -> {
			this.setText(c.getSimpleName());
			this.setIcon(ICON_ASSET);
		}
		case Pair pair -> {
			// Returns a different component than this, so none of the text or icon settings on
			// this renderer apply to Pair rows.
			jProperty.setPair(pair);
			return jProperty;
		}
		case String s -> {
			this.setText(s);

			// Only the exact strings "New model..." and "Inferred" get icons; any other string is
			// shown with no icon.
			if (s.equals("New model...")) {
				this.setForeground(USER_GENERATED_COLOR);
				this.setIcon(icon_asset_user);

				break;
			}

			if (s.equals("Inferred")) {
				this.setIcon(ICON_ASSET);

				break;
			}

			this.setIcon(null);
		}
		default -> {
			this.setText(value.toString());
			this.setIcon(null);
		}
		}

		return this;
	}

}
