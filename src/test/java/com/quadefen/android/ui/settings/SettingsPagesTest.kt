/*
 * Drives the settings pages through the UI and checks each choice by reading stored settings, by
 * building the xray config from them with the builder a connect uses, or by what the running
 * engine and WorkManager hold. Four tests cover the xray pages through to a proxy-only connect,
 * the app pages with recreate and both resets, every language including the right-to-left one, and
 * the information pages. The helpers share one controller set by openSettings, so back() needs
 * openSettings to have run first; open matches text together with a click action, which picks a
 * clickable row over a plain title with the same text.
 */
package com.quadefen.android.ui.settings

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.LayoutDirection
import androidx.work.WorkManager
import com.quadefen.android.AppTestBase
import com.quadefen.android.data.model.AppSettings
import com.quadefen.android.data.model.AppTheme
import com.quadefen.android.data.model.CoreLogLevel
import com.quadefen.android.data.model.DomainStrategy
import com.quadefen.android.data.model.FontSize
import com.quadefen.android.data.model.ProtocolType
import com.quadefen.android.data.model.RoutingOrder
import com.quadefen.android.data.model.ServerConfig
import com.quadefen.android.data.model.ServiceMode
import com.quadefen.android.ui.MainActivity
import com.quadefen.android.util.LocalePrefs
import com.quadefen.android.vpn.AppLogger
import com.quadefen.android.vpn.ConnectionStatus
import com.quadefen.android.vpn.VpnConnectionState
import com.quadefen.android.vpn.xray.XrayConfigBuilder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import libXray.LibXray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService

class SettingsPagesTest : AppTestBase() {
    /**
     * One fixed VLESS server, used both to build configs and, in the first test, to connect.
     */
    private val server = ServerConfig(remark = "Alpha", protocol = ProtocolType.VLESS, address = "127.0.0.1", port = 4430, userId = "11111111-2222-3333-4444-555555555555")
    /**
     * Set by openSettings and used by back() and for recreating the activity.
     */
    private lateinit var screen: ActivityController<MainActivity>

    private fun settings() = runBlocking { app.settingsRepository.settingsFlow.first() }

    /** The config the next connect builds from the stored settings. */
    private fun config() = Json.parseToJsonElement(XrayConfigBuilder.build(server, settings(), null, 0, false)).jsonObject
    /**
     * Short readers for config JSON: getValue throws on an absent key, so a missing section fails
     * the test at once.
     */
    private fun JsonObject.o(k: String) = getValue(k).jsonObject
    private fun JsonObject.l(k: String) = getValue(k).jsonArray.map { it.jsonObject }
    private fun JsonObject.s(k: String) = getValue(k).jsonPrimitive.content

    private fun openSettings() {
        screen = launchPastOnboarding()
        tap("Settings")
    }

    private fun open(text: String) {
        // Scrolls first, since rows low on a long page start off screen.
        compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
        settle()
    }

    private fun back() = screen.get().onBackPressedDispatcher.onBackPressed().also { settle() }

    private fun type(label: String, text: String) =
        typeKeys(compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo(), text)

    /** Opens dropdown [row] and picks [option]. */
    private fun pick(row: String, option: String) {
        open(row)
        tap(option)
    }

    @Test
    fun xrayPagesReachTheConfigAndTunnel() {
        openSettings()
        open("Routing")
        pick("Порядок маршрутизации", "proxy → direct → block")
        // The typed "geosite:cn" is dropped and "p.example" kept with its leading space, as the
        // await shows: the stored proxy rules are " p.example".
        type("Proxy", "geosite:cn, p.example")
        await { settings().routingOrder == RoutingOrder.PROXY_DIRECT_BLOCK && settings().proxyRules == " p.example" }
        open("Профиль маршрутизации")
        pick("Domain Strategy", "AS_IS")
        // The AS_IS choice appears in the built config as "AsIs".
        await { config().o("routing").s("domainStrategy") == "AsIs" }
        assertEquals("proxy", config().o("routing").l("rules").last().s("outboundTag"))
        // The reset also empties the rule lists that the routing page edits.
        open("По умолчанию")
        await { settings().proxyRules == "" && settings().domainStrategy == DomainStrategy.IP_IF_NON_MATCH }
        back(); back()

        open("Fragmentation")
        open("Fragmentation") // the switch row (the title above is not clickable)
        // One click turned fragmentation off, so it starts on.
        await { !settings().useFragmentation }
        assertFalse(config().l("outbounds").any { it.s("tag") == "fragment-out" })
        back()

        open("UDP noise")
        open("UDP noise")
        // One click turned noises on, so they start off.
        await { settings().enableNoises }
        back()
        // The parent page shows the new state beside the row after returning.
        compose.onNodeWithText("On").assertExists()

        open("Multiplexing (Mux)")
        open("Multiplexing (Mux)")
        await { settings().useMux }
        type("TCP connections", "12")
        // The TCP connections value becomes the proxy outbound's mux concurrency, compared as the
        // text "12".
        await { config().l("outbounds").first { it.s("tag") == "proxy" }["mux"]?.jsonObject?.s("concurrency") == "12" }
        back()

        open("Inbounds")
        type("Порт SOCKS5", "1090")
        await { settings().socksPort == 1090 }
        // An emptied port field keeps the stored port.
        type("Порт SOCKS5", "")
        settle()
        assertEquals(1090, config().l("inbounds").first().s("port").toInt())
        back()

        open("VPN")
        // Picks proxy-only mode, checked after connecting.
        pick("Service mode", "Только прокси")
        open("Excluded routes")
        // Blank lines are dropped: three lines with one empty give a two-item list.
        type("CIDR", "10.0.0.0/8\n\n203.0.113.0/24")
        await { settings().excludedRoutes == listOf("10.0.0.0/8", "203.0.113.0/24") }
        // The excluded routes appear as the ip list of the first routing rule.
        assertEquals("[\"10.0.0.0/8\",\"203.0.113.0/24\"]", config().o("routing").l("rules").first().getValue("ip").toString())
        back(); back()

        // A proxy-only session runs the engine with the stored SOCKS inbound, no TUN.
        runBlocking { app.serverRepository.addServer(server) }
        // Marks VPN consent granted so Connect proceeds without a dialog.
        ShadowVpnService.setPrepareResult(null)
        tap("Connection")
        tap("Connect")
        await { runStartedServices(); VpnConnectionState.status.value == ConnectionStatus.CONNECTED }
        assertEquals(ServiceMode.PROXY_ONLY, settings().serviceMode)
        val inbound = LibXray.runningConfig!!.l("inbounds").first()
        assertEquals("socks" to "1090", inbound.s("protocol") to inbound.s("port"))
    }

    @Test
    fun appPagesStoreSurviveRecreateAndReset() {
        openSettings()
        pick("Theme", "Dark")
        open("Display")
        pick("Font size", "Large")
        back()

        open("Subscriptions")
        // 9999 hours is stored as 730, so the field caps the interval at 730 hours.
        type("Update interval", "9999")
        await { settings().autoUpdateIntervalHours == 730 }
        // The unique periodic work for subscription updates is rescheduled to the same 730-hour
        // period; singleOrNull gives null, and so no match, if there is no work or more than one.
        await {
            WorkManager.getInstance(app).getWorkInfosForUniqueWork("subscription_auto_update").get()
                .singleOrNull()?.periodicityInfo?.repeatIntervalMillis == TimeUnit.HOURS.toMillis(730)
        }
        back()

        open("Ping")
        type("Ping test URL", "http://127.0.0.1/ping")
        back()

        // Writes a line to the app log so the log viewer has something to show and clear.
        AppLogger.log("hello log line")
        open("Logs")
        pick("Логи ядра", "debug")
        // The chosen core log level becomes the config's log level.
        await { config().o("log").s("loglevel") == "debug" }
        open("Посмотреть логи")
        compose.onNodeWithText("hello log line", substring = true).assertExists()
        tap("Очистить")
        compose.onNodeWithText("hello log line", substring = true).assertDoesNotExist()
        back(); back()

        // The ping URL typed earlier is checked only here, after several other pages.
        await { settings().pingTestUrl == "http://127.0.0.1/ping" }
        assertEquals(AppTheme.DARK to FontSize.LARGE, settings().theme to settings().fontSize)
        // Recreating the activity shows that theme and the other choices come back from storage,
        // not from screen state.
        screen.recreate()
        settle()
        compose.onNodeWithText("Dark").assertExists()
        assertEquals(CoreLogLevel.DEBUG, settings().coreLogLevel)

        // Each reset also puts the language back to Auto: the texts are English again.
        fun resetInRussian(reset: String) {
            // Switches to Russian first, so the reset rows and confirm button are found by their
            // Russian labels.
            open("Language"); open("Русский"); back()
            open("Сброс"); open(reset); tap("Подтвердить")
        }
        resetInRussian("Сбросить настройки")
        // A settings reset returns exactly the defaults of AppSettings().
        await { settings() == AppSettings() }
        back()
        // These English texts show the language went back to Auto.
        listOf("Language", "Theme", "Reset").forEach { compose.onNodeWithText(it).performScrollTo().assertExists() }

        // The full data wipe also sets the stored locale back to auto.
        resetInRussian("Удалить все данные")
        await { LocalePrefs.get(app) == "auto" }
        // After stopping, a fresh launch opens in English.
        screen.pause().stop()
        openSettings()
        compose.onNodeWithText("Language").assertExists()
    }

    @Test
    fun eachLanguageShowsTheAppsTexts() {
        // The fold starts from the English row label and hands each language's word for Language
        // to the next step, since after a switch that row is labeled in the new language.
        openSettings()
        // Each row: the language's label, then its words for Language, Connection, Disconnected, Settings.
        listOf(
            listOf("Русский", "Язык", "Подключение", "Отключено", "Настройки"),
            listOf("中文简体", "语言", "连接", "已断开", "设置"),
            listOf("العربية", "اللغة", "الاتصال", "غير متصل", "الإعدادات"),
            listOf("English", "Language", "Connection", "Disconnected", "Settings"),
            listOf("Auto", "Language", "Connection", "Disconnected", "Settings"),
        ).fold("Language") { languageRow, (label, language, connection, disconnected, settingsTab) ->
            open(languageRow)
            open(label) // stores it and recreates the activity, which comes back on this page
            compose.onNodeWithText(language).assertExists()
            back()
            tap(connection)
            // Reads layout direction from the Disconnected text on the connection screen; only
            // Arabic must be right to left.
            val direction = compose.onNodeWithText(disconnected).fetchSemanticsNode().layoutInfo.layoutDirection
            assertEquals(if (label == "العربية") LayoutDirection.Rtl else LayoutDirection.Ltr, direction)
            // Takes the last of the nodes bearing the Settings text to return to settings.
            compose.onAllNodesWithText(settingsTab).onLast().performClick(); settle()
            language
        }
    }

    @Test
    fun infoPagesShowTheirContent() {
        openSettings()
        // Opens a row, checks that one known text is on the page, and goes back.
        fun page(row: String, shows: String) {
            open(row)
            compose.onNodeWithText(shows, substring = true).performScrollTo().assertExists()
            back()
        }
        page("Statistics", "Время подключения")
        page("FAQ", "Что делает Kill switch?")
        page("URL schemes", "happ://")

        open("Сообщить о проблеме")
        compose.onNode(hasSetTextAction()).performTextReplacement("It drops")
        // onNode expects a single toggleable node on the page; several would fail the test.
        compose.onNode(isToggleable()).performClick()
        tap("Отправить")
        compose.onNodeWithText("Отчёт сохранён локально", substring = true).assertExists()
        back()

        open("About")
        compose.onNodeWithText("1.0.0").assertExists()
        open("Third-party libraries")
        compose.onNodeWithText("OkHttp").assertExists()
    }
}
