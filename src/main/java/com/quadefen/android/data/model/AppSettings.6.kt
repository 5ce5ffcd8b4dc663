package com.quadefen.android.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, and kotlinx.serialization fills in the default for any key missing
 * from the input, so a new field added with a default still lets older saved data decode. Renaming
 * a property drops its saved value back to the default. The old key then becomes unknown, which
 * fails decoding unless the Json instance ignores unknown keys. Enum fields are written by
 * constant name, so renaming a constant breaks decoding of values saved under the old name.
 * Range-like settings such as fragmentationLength "100-200" or noisesDelay "10-16" are kept as
 * plain "min-max" text and are not parsed or checked here. An empty string for
 * fragmentationMaxSplit and the rule and URL fields is their default. The class is immutable:
 * change settings with copy(). The bypass domain and package fields are Sets, so duplicate entries
 * collapse to one.
 */
@Serializable
data class AppSettings(
    // --- General ---
    val language: String = "default",
    val theme: AppTheme = AppTheme.DEFAULT,
    val showSpeedInNotification: Boolean = true,
    val fontSize: FontSize = FontSize.MEDIUM,
    val liveUpdateNotifications: Boolean = false,

    // --- Connection ---
    val killSwitchEnabled: Boolean = false,
    val adBlockingEnabled: Boolean = false,
    val directBypassBankDomains: Set<String> = emptySet(),
    val directBypassGosuslugiDomains: Set<String> = emptySet(),
    val directBypassYandexDomains: Set<String> = emptySet(),
    val directBypassCustomDomains: Set<String> = emptySet(),

    // --- Routing ---
    val useRouting: Boolean = true,
    val routingUserAgent: String = "XRayClient",
    val globalProxyEnabled: Boolean = false,
    val routingOrder: RoutingOrder = RoutingOrder.BLOCK_DIRECT_PROXY,
    val proxyRules: String = "",
    val directRules: String = "",
    val blockRules: String = "",
    val geoSiteUrl: String = "",
    val geoIpUrl: String = "",

    // --- DNS & Traffic Control ---
    val fakeDnsEnabled: Boolean = false,
    val domainStrategy: DomainStrategy = DomainStrategy.AS_IS,
    val dnsRemoteType: DnsType = DnsType.UDP,
    val dnsRemoteDomain: String = "",
    val dnsRemoteIp: String = "8.8.8.8",
    val dnsDomesticType: DnsType = DnsType.UDP,
    val dnsDomesticDomain: String = "",
    val dnsDomesticIp: String = "8.8.8.8",

    // --- Per-app proxy ---
    val perAppProxyMode: PerAppProxyMode = PerAppProxyMode.OFF,
    val perAppProxySelectedPackages: Set<String> = emptySet(),

    // --- TLS Fragmentation ---
    val useFragmentation: Boolean = false,
    val fragmentationType: FragmentationType = FragmentationType.TLSHELLO,
    val fragmentationPacket: FragmentationPacket = FragmentationPacket.TLS_HELLO,
    val fragmentationLength: String = "100-200",
    val fragmentationInterval: String = "10-20",
    val fragmentationMaxSplit: String = "",
    val fragmentationAdvancedOptions: String = "",

    // --- Noises ---
    val enableNoises: Boolean = false,
    val noisesType: NoisesPacketType = NoisesPacketType.RAND,
    val noisesPacket: String = "10-20",
    val noisesDelay: String = "10-16",

    val noisesRand: String = "10-20",
    val noisesRandRange: String = "10-20",

    // --- MUX ---
    val useMux: Boolean = false,
    val muxTcpConcurrency: Int = 8,
    val muxXudpConcurrency: Int = 8,
    val muxQuicHandling: MuxQuicHandling = MuxQuicHandling.REJECT,
    val preferredIpType: PreferredIpType = PreferredIpType.AUTO,

    // --- Inbound ---
    val socksPort: Int = 10808,
    val socksAuthMode: InboundAuthMode = InboundAuthMode.NO_USER_PASS,
    val socksUser: String = "",
    val socksPassword: String = "",
    val httpInboundEnabled: Boolean = false,
    val httpPort: Int = 10809,
    val httpAuthMode: InboundAuthMode = InboundAuthMode.NO_USER_PASS,
    val httpUser: String = "",
    val httpPassword: String = "",
    val enableXrayTun: Boolean = false,
    val xrayTunMtu: Int = 8500,
    val blockTunnelBinding: Boolean = false,

    // --- Local DNS ---
    val useLocalDns: Boolean = false,
    val localDnsPort: Int = 10853,
    val useDnsFromJson: Boolean = false,
    val packetSniffing: Boolean = false,

    // --- Service mode ---
    val serviceMode: ServiceMode = ServiceMode.VPN,
    val enableServerResolving: Boolean = false,
    val resolveDnsIp: String = "",
    val resolveDnsDomain: String = "",
    val excludedRoutes: List<String> = listOf("8.8.8.8/32"),

    // --- Subscriptions ---
    val autoUpdateSubscriptions: Boolean = true,
    val autoUpdateIntervalHours: Int = 6,
    val subscriptionUpdateNotifications: Boolean = true,
    val updateOnOpen: Boolean = false,
    val pingOnOpen: Boolean = true,
    val connectOnOpen: Boolean = true,
    val connectToMode: ConnectToMode = ConnectToMode.LAST_SERVER,
    val forbidDuplicates: Boolean = false,
    val collapseSubscriptions: Boolean = true,
    val ignoreFilter: Boolean = true,
    val sendHwid: Boolean = true,
    val subscriptionTimeoutSec: Int = 480,
    val sortServers: ServerSortMode = ServerSortMode.DO_NOT_SORT,
    val observatoryType: ObservatoryType = ObservatoryType.OBSERVATORY,
    val subscriptionHideServerSettings: Boolean = false,
    val subscriptionEncrypted: Boolean = false,
    val subscriptionAllowInsecure: Boolean = false,
    val sendHwidInCookie: Boolean = true,

    // --- Ping ---
    val pingType: PingType = PingType.REAL_DELAY,
    val pingProxyMode: PingProxyMode = PingProxyMode.PING_PROXY,
    val pingTestUrl: String = "https://google.com/generate_204",
    val pingResultDisplay: PingResultDisplay = PingResultDisplay.DELAY,

    // --- Other ---
    val allowLanConnections: Boolean = false,
    val autostartOnBoot: Boolean = false,
    val betaVersionEnabled: Boolean = false,
    val coreLogLevel: CoreLogLevel = CoreLogLevel.WARNING,
    val logsOutput: LogsOutput = LogsOutput.FILE
)
