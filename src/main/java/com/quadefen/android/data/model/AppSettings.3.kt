package com.quadefen.android.data.model

import kotlinx.serialization.Serializable

// The stored settings with their default values.
// The settings cover the interface, routing, DNS, fragmentation, noises, mux, inbound proxies,
// tunnel, subscriptions, and ping options, each with the default it takes when left unset.
@Serializable
data class AppSettings(
    val language: String = "auto",
    val theme: AppTheme = AppTheme.SYSTEM,
    val showSpeedInNotification: Boolean = true,
    val fontSize: FontSize = FontSize.NORMAL,
    val liveUpdateNotifications: Boolean = true,

    // Основные
    val killSwitchEnabled: Boolean = false,
    val adBlockingEnabled: Boolean = false,
    val directBypassBankDomains: Set<String> = emptySet(),
    val directBypassGosuslugiDomains: Set<String> = emptySet(),
    val directBypassYandexDomains: Set<String> = emptySet(),
    val directBypassCustomDomains: Set<String> = emptySet(),

    // Роутинг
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

    // Per-App Proxy
    val perAppProxyMode: PerAppProxyMode = PerAppProxyMode.OFF,
    val perAppProxySelectedPackages: Set<String> = emptySet(),

    // Фрагментация
    val useFragmentation: Boolean = true,
    val fragmentationType: FragmentationType = FragmentationType.XRAY,
    val fragmentationPacket: FragmentationPacket = FragmentationPacket.TLSHELLO,
    val fragmentationLength: String = "50-100",
    val fragmentationInterval: String = "10-20",
    val fragmentationMaxSplit: String = "100-200",
    val fragmentationAdvancedOptions: String = "",

    // Шумы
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

    // Предпочтительный адрес
    val preferredIpType: PreferredIpType = PreferredIpType.AUTO,

    // Xray Inbound
    val socksPort: Int = 10808,
    val socksAuthMode: InboundAuthMode = InboundAuthMode.AUTO,
    val socksUser: String = "",
    val socksPassword: String = "",
    val httpInboundEnabled: Boolean = false,
    val httpPort: Int = 10809,
    val httpAuthMode: InboundAuthMode = InboundAuthMode.AUTO,
    val httpUser: String = "",
    val httpPassword: String = "",

    // Подключение
    val enableXrayTun: Boolean = true,
    val xrayTunMtu: Int = 1400,
    val blockTunnelBinding: Boolean = false,
    val useLocalDns: Boolean = true,
    val localDnsPort: Int = 10853,
    val useDnsFromJson: Boolean = false,
    val packetSniffing: Boolean = true,

    // Режим обслуживания / Разрешение доменов
    val serviceMode: ServiceMode = ServiceMode.VPN,
    val enableServerResolving: Boolean = true,
    val resolveDnsIp: String = "8.8.8.8",
    val resolveDnsDomain: String = "https://dns.google/dns-query",
    val excludedRoutes: List<String> = listOf(
        "10.0.0.0/8",
        "172.16.0.0/12",
        "192.168.0.0/16",
        "169.254.0.0/16",
        "224.0.0.0/4",
        "255.255.255.255",
    ),

    // Подписки
    val autoUpdateSubscriptions: Boolean = true,
    val autoUpdateIntervalHours: Int = 1,
    val subscriptionUpdateNotifications: Boolean = true,
    val updateOnOpen: Boolean = false,
    val pingOnOpen: Boolean = true,
    val connectOnOpen: Boolean = false,
    val connectToMode: ConnectToMode = ConnectToMode.LAST_USED,
    val forbidDuplicates: Boolean = true,
    val collapseSubscriptions: Boolean = false,
    val ignoreFilter: Boolean = false,
    val sendHwid: Boolean = false,
    val subscriptionTimeoutSec: Int = 10,
    val sortServers: ServerSortMode = ServerSortMode.NONE,
    val observatoryType: ObservatoryType = ObservatoryType.LEAST_PING,
    val subscriptionHideServerSettings: Boolean = false,
    val subscriptionEncrypted: Boolean = false,
    val subscriptionAllowInsecure: Boolean = false,
    val sendHwidInCookie: Boolean = false,

    // Пинг
    val pingType: PingType = PingType.PROXY_GET,
    val pingProxyMode: PingProxyMode = PingProxyMode.DEFAULT,
    val pingTestUrl: String = "https://www.gstatic.com/generate_204",
    val pingResultDisplay: PingResultDisplay = PingResultDisplay.TIME,

    // Прочее
    val allowLanConnections: Boolean = false,
    val autostartOnBoot: Boolean = false,
    val betaVersionEnabled: Boolean = false,
    val coreLogLevel: CoreLogLevel = CoreLogLevel.AUTO,
    val logsOutput: LogsOutput = LogsOutput.FILE,
)
