package com.quadefen.android.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode stored settings that lack a
 * field, and that field takes the value given here. A new property needs a default too; without
 * one, data saved before it existed fails to decode with a missing-field error. The property name
 * is the serialized key and each enum constant is stored by name. Renaming either means existing
 * saved values are no longer read under the new name. The class is immutable, so a change is made
 * by building a new instance with copy(). Fragmentation length, interval and max split, and the
 * noise delay, are kept as text ranges of low and high bounds, e.g. "50-100" for a length of 50 to
 * 100. The default ports keep the SOCKS inbound (10808), the HTTP inbound (10809) and the local
 * DNS (10853) on separate numbers. Domain and package selections are Sets, so adding the same
 * entry twice keeps one copy. excludedRoutes is a List in CIDR notation, so its order and any
 * duplicates are kept as entered.
 */
@Serializable
data class AppSettings(
    // Language
    val language: String = "auto",
    val theme: AppTheme = AppTheme.SYSTEM,
    val showSpeedInNotification: Boolean = true,
    val fontSize: FontSize = FontSize.NORMAL,

    // Notifications
    val liveUpdateNotifications: Boolean = true,
    val killSwitchEnabled: Boolean = false,

    // Ad blocking
    val adBlockingEnabled: Boolean = false,

    // Direct bypass
    val directBypassBankDomains: Set<String> = emptySet(),
    val directBypassGosuslugiDomains: Set<String> = emptySet(),
    val directBypassYandexDomains: Set<String> = emptySet(),
    val directBypassCustomDomains: Set<String> = emptySet(),

    // Routing
    val useRouting: Boolean = true,
    val routingUserAgent: String = "chrome-android",
    val globalProxyEnabled: Boolean = true,
    val routingOrder: RoutingOrder = RoutingOrder.BLOCK_DIRECT_PROXY,
    val proxyRules: String = "",
    val directRules: String = "",
    val blockRules: String = "",

    // GeoSite & GeoIP URLs
    val geoSiteUrl: String = "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geosite.dat",
    val geoIpUrl: String = "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geoip.dat",

    // DNS
    val fakeDnsEnabled: Boolean = false,
    val domainStrategy: DomainStrategy = DomainStrategy.IP_IF_NON_MATCH,
    val dnsRemoteType: DnsType = DnsType.DOH,
    val dnsRemoteDomain: String = "https://cloudflare-dns.com/dns-query",
    val dnsRemoteIp: String = "1.1.1.1",
    val dnsDomesticType: DnsType = DnsType.DOH,
    val dnsDomesticDomain: String = "https://dns.google/dns-query",
    val dnsDomesticIp: String = "8.8.8.8",

    // Per-app proxy
    val perAppProxyMode: PerAppProxyMode = PerAppProxyMode.OFF,
    // Package names selected for per-app proxy
    val perAppProxySelectedPackages: Set<String> = emptySet(),

    // Fragmentation
    val useFragmentation: Boolean = true,
    val fragmentationType: FragmentationType = FragmentationType.XRAY,
    val fragmentationPacket: FragmentationPacket = FragmentationPacket.TLSHELLO,
    val fragmentationLength: String = "50-100",
    val fragmentationInterval: String = "10-20",
    val fragmentationMaxSplit: String = "100-200",
    val fragmentationAdvancedOptions: String = "",

    // Noises
    val enableNoises: Boolean = false,
    val noisesType: NoisesPacketType = NoisesPacketType.ARRAY,
    val noisesPacket: String = "",
    val noisesDelay: String = "10-16",
    val noisesRand: String = "",
    val noisesRandRange: String = "",

    // Mux
    val useMux: Boolean = false,
    val muxTcpConcurrency: Int = 8,
    val muxXudpConcurrency: Int = 8,
    val muxQuicHandling: MuxQuicHandling = MuxQuicHandling.ALLOW,

    // Preferred address family for outgoing IPs (IPv4/IPv6)
    val preferredIpType: PreferredIpType = PreferredIpType.AUTO,

    // SOCKS inbound
    val socksPort: Int = 10808,
    // SOCKS inbound auth mode.
    val socksAuthMode: InboundAuthMode = InboundAuthMode.AUTO,
    /** SOCKS inbound credentials. */
    val socksUser: String = "",
    val socksPassword: String = "",

    /** Optional plain-HTTP proxy inbound. Off by default. */
    val httpInboundEnabled: Boolean = false,
    val httpPort: Int = 10809,
    /** Auth mode for the HTTP inbound. */
    val httpAuthMode: InboundAuthMode = InboundAuthMode.AUTO,
    /** HTTP inbound credentials. */
    val httpUser: String = "",
    val httpPassword: String = "",
    val enableXrayTun: Boolean = true,
    val xrayTunMtu: Int = 1400,
    val blockTunnelBinding: Boolean = false,

    // Local DNS inside Xray
    val useLocalDns: Boolean = true,
    val localDnsPort: Int = 10853,
    /** Apply the dns section from the JSON config. */
    val useDnsFromJson: Boolean = false,

    // Packet sniffing on inbounds
    val packetSniffing: Boolean = true,

    // Service mode
    val serviceMode: ServiceMode = ServiceMode.VPN,

    /** Resolve proxy server domains to IP. Enabled by default. */
    val enableServerResolving: Boolean = true,
    /** DNS for resolving proxy hosts; by default 8.8.8.8 */
    val resolveDnsIp: String = "8.8.8.8",
    val resolveDnsDomain: String = "https://dns.google/dns-query",
    /** Excluded CIDR routes (bypass VPN). */
    val excludedRoutes: List<String> = listOf(
        "10.0.0.0/8",
        "172.16.0.0/12",
        "192.168.0.0/16",
        "169.254.0.0/16",
        "224.0.0.0/4",
        "255.255.255.255"
    ),

    // Subscriptions
    val autoUpdateSubscriptions: Boolean = true,
    val autoUpdateIntervalHours: Int = 1,
    val subscriptionUpdateNotifications: Boolean = true,
    val updateOnOpen: Boolean = false,
    val pingOnOpen: Boolean = true,
    val connectOnOpen: Boolean = false,
    val connectToMode: ConnectToMode = ConnectToMode.LAST_USED,
    val forbidDuplicates: Boolean = true,
    val collapseSubscriptions: Boolean = false,
    /** Ignore the subscription's filter field and import all keys. */
    val ignoreFilter: Boolean = false,
    val sendHwid: Boolean = false,
    val subscriptionTimeoutSec: Int = 10,
    /** Default server sort mode for the subscription card. */
    val sortServers: ServerSortMode = ServerSortMode.NONE,
    /** Observatory type used by Xray. */
    val observatoryType: ObservatoryType = ObservatoryType.LEAST_PING,
    /** Hide server settings for servers that come from a subscription. */
    val subscriptionHideServerSettings: Boolean = false,
    /** Allow importing encrypted subscriptions. */
    val subscriptionEncrypted: Boolean = false,
    /** Allow insecure HTTPS (skip TLS certificate verification) for subscription requests. */
    val subscriptionAllowInsecure: Boolean = false,

    /** Send the device fingerprint in the Cookie header on subscription requests. */
    val sendHwidInCookie: Boolean = false,

    /** Ping method — PingType. */
    val pingType: PingType = PingType.PROXY_GET,
    /** Proxy mode for proxy-based ping — PingProxyMode. */
    val pingProxyMode: PingProxyMode = PingProxyMode.DEFAULT,
    /** Test URL used for proxy-based ping. */
    val pingTestUrl: String = "https://www.gstatic.com/generate_204",

    /** Ping result display in the server list (PingResultDisplay). TIME by default. */
    val pingResultDisplay: PingResultDisplay = PingResultDisplay.TIME,

    /** Allow connections from LAN devices to the SOCKS/HTTP inbounds. */
    val allowLanConnections: Boolean = false,

    /** Start the VPN tunnel automatically after device boot. */
    val autostartOnBoot: Boolean = false,

    /** Enable the beta channel for app updates. */
    val betaVersionEnabled: Boolean = false,

    /** Verbosity of the Xray core log. */
    val coreLogLevel: CoreLogLevel = CoreLogLevel.AUTO,

    /** Where the core/app logs get written (LogsOutput). FILE by default. */
    val logsOutput: LogsOutput = LogsOutput.FILE
)
