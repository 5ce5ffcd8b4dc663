package com.quadefen.android.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional when
 * decoding. Stored settings that lack newer keys still load and take these values. A new property
 * needs a default too, or older saved data will fail to decode for lack of that key. Renaming a
 * property changes its serialized key, so any value stored under the old name no longer reaches
 * it. The class is immutable, so a change to one setting means building a new instance with
 * copy(). Range-style values such as fragmentationLength "10-20" and fragmentationInterval "0-1"
 * are kept as plain text and not parsed or checked here. Ports, MTU and concurrency counts are
 * unchecked Ints, so nothing in this class limits their range.
 */
@Serializable
data class AppSettings(
    val language: String = "ru",
    val theme: AppTheme = AppTheme.DARK,
    val showSpeedInNotification: Boolean = false,
    val fontSize: FontSize = FontSize.MEDIUM,
    val liveUpdateNotifications: Boolean = true,
    val killSwitchEnabled: Boolean = false,
    val adBlockingEnabled: Boolean = false,
    val directBypassBankDomains: List<String> = emptyList(),
    val directBypassGosuslugiDomains: List<String> = emptyList(),
    val directBypassYandexDomains: List<String> = emptyList(),
    val directBypassCustomDomains: List<String> = emptyList(),
    // Routing
    val useRouting: Boolean = true,
    val routingUserAgent: String = "",
    val globalProxyEnabled: Boolean = false,
    val routingOrder: List<String> = listOf("proxy", "block", "direct"),
    val proxyRules: String = "",
    val directRules: String = "",
    val blockRules: String = "",
    // Empty means the default geo file source is used
    val geoSiteUrl: String = "",
    val geoIpUrl: String = "",
    // DNS
    val fakeDnsEnabled: Boolean = false,
    val domainStrategy: DomainStrategy = DomainStrategy.IP_IF_NON_MATCH,
    val dnsRemoteType: DnsType = DnsType.TCP,
    val dnsRemoteDomain: String = "1.1.1.1",
    val dnsRemoteIp: String = "1.1.1.1",
    val dnsDomesticType: DnsType = DnsType.NONE,
    val dnsDomesticDomain: String = "",
    val dnsDomesticIp: String = "",
    // PerApp proxy
    val perAppProxyMode: PerAppProxyMode = PerAppProxyMode.BLACKLIST,
    val perAppProxySelectedPackages: List<String> = emptyList(),
    // Fragment
    val useFragmentation: Boolean = false,
    val fragmentationType: FragmentationType = FragmentationType.TLSHELLO,
    val fragmentationPacket: FragmentationPacket = FragmentationPacket.PACKETS_1_3,
    val fragmentationLength: String = "10-20",
    val fragmentationInterval: String = "0-1",
    val fragmentationMaxSplit: String = "",
    val fragmentationAdvancedOptions: String = "",
    val enableNoises: Boolean = false,
    val noisesType: NoisesType = NoisesType.RAND,
    val noisesPacket: String = "",
    val noisesDelay: String = "",
    val noisesRand: String = "",
    val noisesRandRange: String = "",
    // Mux
    val useMux: Boolean = false,
    val muxTcpConcurrency: Int = 8,
    val muxXudpConcurrency: Int = 8,
    val muxQuicHandling: MuxQuicHandling = MuxQuicHandling.REJECT,
    // IP Type
    val preferredIpType: IpType = IpType.IPV4,
    // Local proxy
    val socksPort: Int = 10808,
    val socksAuthMode: AuthMode = AuthMode.NONE,
    val socksUser: String = "",
    val socksPassword: String = "",
    val httpInboundEnabled: Boolean = false,
    val httpPort: Int = 10809,
    val httpAuthMode: AuthMode = AuthMode.NONE,
    val httpUser: String = "",
    val httpPassword: String = "",
    // Other
    val enableXrayTun: Boolean = false,
    val xrayTunMtu: Int = 1500,
    val blockTunnelBinding: Boolean = false,
    val useLocalDns: Boolean = false,
    val localDnsPort: Int = 10853,
    val useDnsFromJson: Boolean = false,
    val packetSniffing: Boolean = false,
    val serviceMode: ServiceMode = ServiceMode.VPN,
    val enableServerResolving: Boolean = false,
    val resolveDnsIp: String = "8.8.8.8:53",
    val resolveDnsDomain: String = "dns.google",
    val excludedRoutes: List<String> = emptyList(),
    // Subscription
    val autoUpdateSubscriptions: Boolean = false,
    val autoUpdateIntervalHours: Int = 24,
    val subscriptionUpdateNotifications: Boolean = true,
    val updateOnOpen: Boolean = true,
    val pingOnOpen: Boolean = true,
    val connectOnOpen: Boolean = false,
    val connectToMode: ConnectToMode = ConnectToMode.SERVER,
    val forbidDuplicates: Boolean = true,
    val collapseSubscriptions: Boolean = false,
    val ignoreFilter: Boolean = false,
    val sendHwid: Boolean = false,
    val subscriptionTimeoutSec: Int = 15,
    val sortServers: SortServers = SortServers.BY_NAME,
    val observatoryType: ObservatoryType = ObservatoryType.NONE,
    // Subscription server settings visibility & import params
    val subscriptionHideServerSettings: Boolean = false,
    val subscriptionEncrypted: Boolean = false,
    val subscriptionAllowInsecure: Boolean = false,
    val sendHwidInCookie: Boolean = false,
    // Ping
    val pingType: PingType = PingType.TCPING,
    val pingProxyMode: PingProxyMode = PingProxyMode.WITHOUT,
    val pingTestUrl: String = "https://www.google.com/generate_204",
    val pingResultDisplay: PingResultDisplay = PingResultDisplay.PING,
    val allowLanConnections: Boolean = false,
    val autostartOnBoot: Boolean = false,
    val betaVersionEnabled: Boolean = false,
    // Logs
    val coreLogLevel: CoreLogLevel = CoreLogLevel.NONE,
    val logsOutput: LogsOutput = LogsOutput.GUI,
)
