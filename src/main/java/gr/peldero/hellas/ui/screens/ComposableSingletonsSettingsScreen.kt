/*
 * Keeps the settings screen's composable lambdas as properties of one object, so each is created
 * once and the same instance is passed on every recomposition instead of a new lambda each time.
 * Most entries come in pairs: a ColumnScope "Content" lambda holds the body of a section, and a
 * LazyItemScope "Item" lambda wraps that body in SettingSection with a title, ready to be used as
 * an item of a lazy list. Some bodies delegate to one settings composable, while the language and
 * info bodies build SettingRow entries directly. The two RowScope lambdas are meant to fill the
 * content slot of a button-like row.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import gr.peldero.hellas.ui.components.RowDivider
import gr.peldero.hellas.ui.components.SettingRow
import gr.peldero.hellas.ui.components.SettingSection

/**
 * Shared composable lambdas for the settings screen: list items, section
 * contents and button contents.
 */
internal object ComposableSingletonsSettingsScreen {
    /**
     * Body of the profile section; ProfileEditor draws all of it, and profileItem passes it to
     * SettingSection below.
     */
    internal val profileContent: @Composable ColumnScope.() -> Unit = {
        ProfileEditor()
    }

    /**
     * Reads profileContent from this object when the item is composed, so both lambdas remain
     * shared single instances.
     */
    internal val profileItem: @Composable LazyItemScope.() -> Unit = {
        SettingSection("\u03a0\u03c1\u03bf\u03c6\u03af\u03bb", profileContent)
    }

    /**
     * Unlike the other items, this one is not wrapped in SettingSection; CircleSection is placed
     * in the list as it is.
     */
    internal val circleItem: @Composable LazyItemScope.() -> Unit = {
        CircleSection()
    }

    internal val backgroundContent: @Composable ColumnScope.() -> Unit = {
        BackgroundSettings()
    }

    /**
     * The title is passed first and the body lambda second, the same argument order that every
     * SettingSection call here uses.
     */
    internal val backgroundItem: @Composable LazyItemScope.() -> Unit = {
        SettingSection(
            "\u03a0\u03ac\u03bd\u03c4\u03b1 \u03c3\u03b5 \u03c3\u03cd\u03bd\u03b4\u03b5\u03c3\u03b7",
            backgroundContent
        )
    }

    internal val chatContent: @Composable ColumnScope.() -> Unit = {
        ChatSettings()
    }

    internal val chatItem: @Composable LazyItemScope.() -> Unit = {
        SettingSection("\u03a3\u03c5\u03bd\u03bf\u03bc\u03b9\u03bb\u03af\u03b5\u03c2", chatContent)
    }

    internal val appearanceContent: @Composable ColumnScope.() -> Unit = {
        AppearanceSettings()
    }

    internal val appearanceItem: @Composable LazyItemScope.() -> Unit = {
        SettingSection("\u0395\u03bc\u03c6\u03ac\u03bd\u03b9\u03c3\u03b7", appearanceContent)
    }

    /**
     * A single SettingRow with only an icon, a title and a subtitle and no callback, so this
     * section shows static text rather than a choice.
     */
    internal val languageContent: @Composable ColumnScope.() -> Unit = {
        SettingRow(
            Icons.Rounded.Language,
            "\u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac",
            "\u0397 \u03b5\u03c6\u03b1\u03c1\u03bc\u03bf\u03b3\u03ae \u03b5\u03af\u03bd\u03b1\u03b9 \u03b4\u03b9\u03b1\u03b8\u03ad\u03c3\u03b9\u03bc\u03b7 \u03c3\u03c4\u03b1 \u03b5\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac"
        )
    }

    internal val languageItem: @Composable LazyItemScope.() -> Unit = {
        SettingSection("\u0393\u03bb\u03ce\u03c3\u03c3\u03b1", languageContent)
    }

    /**
     * RowScope receiver, so the icon, spacer and text sit side by side. The icon has a null
     * contentDescription, so accessibility services skip it and read only the text. Its 18dp size
     * plus the 8dp gap keeps it visually grouped with the label.
     */
    internal val signOutButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Logout,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text("\u0391\u03c0\u03bf\u03c3\u03cd\u03bd\u03b4\u03b5\u03c3\u03b7", fontWeight = FontWeight.SemiBold)
    }

    /**
     * AppLockSwitch supplies the whole body of this section; appLockItem below wraps it with its
     * title.
     */
    internal val appLockContent: @Composable ColumnScope.() -> Unit = {
        AppLockSwitch()
    }

    internal val appLockItem: @Composable LazyItemScope.() -> Unit = {
        SettingSection(
            "\u03a0\u03c1\u03cc\u03c3\u03b2\u03b1\u03c3\u03b7 \u03c3\u03c4\u03b7\u03bd \u03b5\u03c6\u03b1\u03c1\u03bc\u03bf\u03b3\u03ae",
            appLockContent
        )
    }

    /**
     * A text-only RowScope label with no icon, unlike signOutButtonContent.
     */
    internal val revokeLabel: @Composable RowScope.() -> Unit = {
        Text("\u0391\u03bd\u03ac\u03ba\u03bb\u03b7\u03c3\u03b7")
    }

    /**
     * The body is delegated entirely to BackupSettings; backupItem adds the section title.
     */
    internal val backupContent: @Composable ColumnScope.() -> Unit = {
        BackupSettings()
    }

    internal val backupItem: @Composable LazyItemScope.() -> Unit = {
        SettingSection(
            "\u0391\u03bd\u03c4\u03af\u03b3\u03c1\u03b1\u03c6\u03bf \u03b1\u03c3\u03c6\u03b1\u03bb\u03b5\u03af\u03b1\u03c2",
            backupContent
        )
    }

    /**
     * Two informational SettingRow entries separated by RowDivider; like the language row, neither
     * takes a callback, so nothing here reacts to taps.
     */
    internal val infoContent: @Composable ColumnScope.() -> Unit = {
        SettingRow(
            Icons.Rounded.Info,
            "\u03a0\u03bf\u03cd \u03b1\u03c0\u03bf\u03b8\u03b7\u03ba\u03b5\u03cd\u03bf\u03bd\u03c4\u03b1\u03b9 \u03c4\u03b1 \u03bc\u03b7\u03bd\u03cd\u03bc\u03b1\u03c4\u03b1",
            "\u039c\u03cc\u03bd\u03bf \u03c3\u03c4\u03b7 \u03c3\u03c5\u03c3\u03ba\u03b5\u03c5\u03ae \u03c3\u03b1\u03c2, \u03ba\u03c1\u03c5\u03c0\u03c4\u03bf\u03b3\u03c1\u03b1\u03c6\u03b7\u03bc\u03ad\u03bd\u03b1. \u039f \u03b4\u03b9\u03b1\u03ba\u03bf\u03bc\u03b9\u03c3\u03c4\u03ae\u03c2 \u03bc\u03b5\u03c4\u03b1\u03c6\u03ad\u03c1\u03b5\u03b9 \u03b1\u03bb\u03bb\u03ac \u03b4\u03b5\u03bd \u03ba\u03c1\u03b1\u03c4\u03ac \u03bc\u03b7\u03bd\u03cd\u03bc\u03b1\u03c4\u03b1."
        )
        RowDivider()
        SettingRow(
            Icons.Rounded.Info,
            "\u0395\u03ba\u03ba\u03b1\u03b8\u03ac\u03c1\u03b9\u03c3\u03b7 \u03ae \u03b5\u03be\u03b1\u03c6\u03ac\u03bd\u03b9\u03c3\u03b7 \u03bc\u03b7\u03bd\u03c5\u03bc\u03ac\u03c4\u03c9\u03bd",
            "\u0391\u03bd\u03ac \u03c3\u03c5\u03bd\u03bf\u03bc\u03b9\u03bb\u03af\u03b1: \u03c0\u03b1\u03c1\u03b1\u03c4\u03b5\u03c4\u03b1\u03bc\u03ad\u03bd\u03bf \u03c0\u03ac\u03c4\u03b7\u03bc\u03b1 \u03c3\u03c4\u03b7 \u03bb\u03af\u03c3\u03c4\u03b1 (\u03b5\u03ba\u03ba\u03b1\u03b8\u03ac\u03c1\u03b9\u03c3\u03b7) \u03ae \u03c7\u03c1\u03bf\u03bd\u03cc\u03bc\u03b5\u03c4\u03c1\u03bf \u03b5\u03be\u03b1\u03c6\u03ac\u03bd\u03b9\u03c3\u03b7\u03c2 \u03c3\u03c4\u03b7\u03bd \u03ba\u03ac\u03c1\u03c4\u03b1 \u03b5\u03c0\u03b1\u03c6\u03ae\u03c2"
        )
    }

    /**
     * The 20dp Spacer is added after the section inside the same lazy item, so the gap is part of
     * this item and scrolls with it.
     */
    internal val infoItem: @Composable LazyItemScope.() -> Unit = {
        SettingSection("\u0394\u03b5\u03b4\u03bf\u03bc\u03ad\u03bd\u03b1", infoContent)
        Spacer(Modifier.height(20.dp))
    }
}
