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
internal object ComposableSingletonsSettingsScreenKt {
    /**
     * Each capture-free content lambda is held once as a val, so every recomposition passes
     * Compose the same instance and it can skip unchanged content. This one fills the section
     * declared just below it.
     */
    internal val lambda1379708245: @Composable ColumnScope.() -> Unit = {
        ProfileEditor()
    }

    /**
     * The content val a section uses must be declared above it, because the object initializes its
     * vals top to bottom.
     */
    internal val lambda335377528: @Composable LazyItemScope.() -> Unit = {
        SettingSection("\u03a0\u03c1\u03bf\u03c6\u03af\u03bb", lambda1379708245)
    }

    /**
     * This item is the only one not wrapped in a SettingSection here, so it renders without a
     * section title.
     */
    internal val lambda1375273319: @Composable LazyItemScope.() -> Unit = {
        CircleSection()
    }

    internal val lambda2078273806: @Composable ColumnScope.() -> Unit = {
        BackgroundSettings()
    }

    internal val lambda501607717: @Composable LazyItemScope.() -> Unit = {
        SettingSection(
            "\u03a0\u03ac\u03bd\u03c4\u03b1 \u03c3\u03b5 \u03c3\u03cd\u03bd\u03b4\u03b5\u03c3\u03b7",
            lambda2078273806
        )
    }

    internal val lambda1343027888: @Composable ColumnScope.() -> Unit = {
        ChatSettings()
    }

    internal val lambda372057885: @Composable LazyItemScope.() -> Unit = {
        SettingSection("\u03a3\u03c5\u03bd\u03bf\u03bc\u03b9\u03bb\u03af\u03b5\u03c2", lambda1343027888)
    }

    internal val lambda469362286: @Composable ColumnScope.() -> Unit = {
        AppearanceSettings()
    }

    internal val lambda1245723487: @Composable LazyItemScope.() -> Unit = {
        SettingSection("\u0395\u03bc\u03c6\u03ac\u03bd\u03b9\u03c3\u03b7", lambda469362286)
    }

    /**
     * Only a title and subtitle are passed and no action, so this row is informational.
     */
    internal val lambda1385120774: @Composable ColumnScope.() -> Unit = {
        SettingRow(
            Icons.Rounded.Language,
            "\u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac",
            "\u0397 \u03b5\u03c6\u03b1\u03c1\u03bc\u03bf\u03b3\u03ae \u03b5\u03af\u03bd\u03b1\u03b9 \u03b4\u03b9\u03b1\u03b8\u03ad\u03c3\u03b9\u03bc\u03b7 \u03c3\u03c4\u03b1 \u03b5\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac"
        )
    }

    internal val lambda1281795111: @Composable LazyItemScope.() -> Unit = {
        SettingSection("\u0393\u03bb\u03ce\u03c3\u03c3\u03b1", lambda1385120774)
    }

    /**
     * Button content laid out in a row. The icon has a null contentDescription because the text
     * beside it already labels the action for accessibility.
     */
    internal val lambda1315822505: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Logout,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text("\u0391\u03c0\u03bf\u03c3\u03cd\u03bd\u03b4\u03b5\u03c3\u03b7", fontWeight = FontWeight.SemiBold)
    }

    internal val lambda1724104490: @Composable ColumnScope.() -> Unit = {
        AppLockSwitch()
    }

    internal val lambda2071998825: @Composable LazyItemScope.() -> Unit = {
        SettingSection(
            "\u03a0\u03c1\u03cc\u03c3\u03b2\u03b1\u03c3\u03b7 \u03c3\u03c4\u03b7\u03bd \u03b5\u03c6\u03b1\u03c1\u03bc\u03bf\u03b3\u03ae",
            lambda1724104490
        )
    }

    /**
     * A RowScope lambda holding only a label, meant to be a button's content.
     */
    internal val lambda609692657: @Composable RowScope.() -> Unit = {
        Text("\u0391\u03bd\u03ac\u03ba\u03bb\u03b7\u03c3\u03b7")
    }

    internal val lambda1003185068: @Composable ColumnScope.() -> Unit = {
        BackupSettings()
    }

    internal val lambda1502049049: @Composable LazyItemScope.() -> Unit = {
        SettingSection(
            "\u0391\u03bd\u03c4\u03af\u03b3\u03c1\u03b1\u03c6\u03bf \u03b1\u03c3\u03c6\u03b1\u03bb\u03b5\u03af\u03b1\u03c2",
            lambda1003185068
        )
    }

    /**
     * Two informational rows with a RowDivider between them. A new row needs its own divider to
     * keep that spacing.
     */
    internal val lambda642725357: @Composable ColumnScope.() -> Unit = {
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
     * Only this section is followed by a Spacer, which adds 20dp of space below it.
     */
    internal val lambda1141589338: @Composable LazyItemScope.() -> Unit = {
        SettingSection("\u0394\u03b5\u03b4\u03bf\u03bc\u03ad\u03bd\u03b1", lambda642725357)
        Spacer(Modifier.height(20.dp))
    }
}
