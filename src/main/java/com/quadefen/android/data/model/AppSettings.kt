package com.quadefen.android.data.model

import kotlinx.serialization.Serializable

/**
 * Settings model stored through kotlinx.serialization. Every property has a default, so data that
 * lacks a key still decodes and that property takes the default shown here. Keys are the property
 * names and enum values are stored by constant name, so renaming either stops older stored values
 * from matching. Unknown keys make decoding fail unless the Json instance is set to ignore them.
 * The class is immutable, so a change means building a new instance with copy(). Nothing here
 * validates values. Ports and concurrency counts accept any Int. Range-like strings such as
 * fragmentationLength "10-20" and noisesDelay "10-16" are plain text whose format this class never
 * checks. An empty string, as in routingUserAgent or dnsDomesticIp, is the default and is still a
 * value.
 */
@Serializable
data class AppSettings(
    val language: String = "system",
    val theme: AppTheme = AppTheme.BLUE,
    val showSpeedInNotification: Boolean = true,
    val fontSize: FontSize = FontSize.MEDIUM,
    val liveUpdateNotifications: Boolean = false,
    val killSwitchEnabled: Boolean = false,
    val adBlockingEnabled: Boolean = false,

    val directBypassBankDomains: Set<String> = emptySet(),
    val directBypassGosuslugiDomains: Set<String> = emptySet(),
    val directBypassYandexDomains: Set<String> = emptySet(),
    val directBypassCustomDomains: Set<String> = emptySet(),


    val useRouting: Boolean = true,
    val routingUserAgent: String = "",
    val globalProxyEnabled: Boolean = false,
    val routingOrder: RoutingOrder = RoutingOrder.BYPASS_PROXY_BLOCK,

    val proxyRules: String = "",
    val directRules: String = "",
    val blockRules: String = "",
    val geoSiteUrl: String = "",
    val geoIpUrl: String = "",
    val fakeDnsEnabled: Boolean = false,

    val domainStrategy: DomainStrategy = DomainStrategy.AS_IS,
    val dnsRemoteType: DnsType = DnsType.PLAIN,
    val dnsRemoteDomain: String = "https://cloudflare-dns.com/dns-query",
    val dnsRemoteIp: String = "1.1.1.1",
    val dnsDomesticType: DnsType = DnsType.PLAIN,
    val dnsDomesticDomain: String = "",
    val dnsDomesticIp: String = "",

    val perAppProxyMode: PerAppProxyMode = PerAppProxyMode.OFF,
    val perAppProxySelectedPackages: Set<String> = emptySet(),

    val useFragmentation: Boolean = false,
    val fragmentationType: FragmentationType = FragmentationType.MANUAL,
    val fragmentationPacket: FragmentationPacket = FragmentationPacket.TLSHELLO,
    val fragmentationLength: String = "10-20",
    val fragmentationInterval: String = "10-20",
    val fragmentationMaxSplit: String = "",
    val fragmentationAdvancedOptions: String = "",

    val enableNoises: Boolean = false,
    val noisesType: NoisesPacketType = NoisesPacketType.RAND,
    val noisesPacket: String = "",
    val noisesDelay: String = "10-16",
    val noisesRand: String = "",
    val noisesRandRange: String = "",

    val useMux: Boolean = false,
    val muxTcpConcurrency: Int = 8,
    val muxXudpConcurrency: Int = 16,
    val muxQuicHandling: MuxQuicHandling = MuxQuicHandling.REJECT,


    val preferredIpType: PreferredIpType = PreferredIpType.VPS_DEFAULT,
    val socksPort: Int = 10808,
    val socksAuthMode: InboundAuthMode = InboundAuthMode.NONE,
    val socksUser: String = "",
    val socksPassword: String = "",
    val httpInboundEnabled: Boolean = false,
    val httpPort: Int = 10809,
    val httpAuthMode: InboundAuthMode = InboundAuthMode.NONE,
    val httpUser: String = "",
    val httpPassword: String = "",
    val enableXrayTun: Boolean = true,
    val xrayTunMtu: Int = 9000,
    val blockTunnelBinding: Boolean = false,
    val useLocalDns: Boolean = false,
    val localDnsPort: Int = 10853,
    val useDnsFromJson: Boolean = false,
    val packetSniffing: Boolean = true,
    val serviceMode: ServiceMode = ServiceMode.VPN,
    val enableServerResolving: Boolean = false,
    val resolveDnsIp: String = "8.8.8.8",
    val resolveDnsDomain: String = "",
    val excludedRoutes: List<String> = emptyList(),

    val autoUpdateSubscriptions: Boolean = true,
    val autoUpdateIntervalHours: Int = 24,
    val subscriptionUpdateNotifications: Boolean = false,
    val updateOnOpen: Boolean = false,
    val pingOnOpen: Boolean = false,
    val connectOnOpen: Boolean = false,
    val connectToMode: ConnectToMode = ConnectToMode.LAST_SELECTED,
    val forbidDuplicates: Boolean = false,
    val collapseSubscriptions: Boolean = true,
    val ignoreFilter: Boolean = false,
    val sendHwid: Boolean = false,
    val subscriptionTimeoutSec: Int = 15,
    val sortServers: ServerSortMode = ServerSortMode.NONE,
    val observatoryType: ObservatoryType = ObservatoryType.PROBE_DEST_DNS,
    val subscriptionHideServerSettings: Boolean = false,
    val subscriptionEncrypted: Boolean = false,
    val subscriptionAllowInsecure: Boolean = false,
    val sendHwidInCookie: Boolean = false,
    val pingType: PingType = PingType.REAL_DELAY,
    val pingProxyMode: PingProxyMode = PingProxyMode.OFF,
    val pingTestUrl: String = "http://cp.cloudflare.com",
    val pingResultDisplay: PingResultDisplay = PingResultDisplay.AUTO,
    val allowLanConnections: Boolean = false,
    val autostartOnBoot: Boolean = false,
    val betaVersionEnabled: Boolean = false,
    val coreLogLevel: CoreLogLevel = CoreLogLevel.WARNING,
    val logsOutput: LogsOutput = LogsOutput.DISK
)
