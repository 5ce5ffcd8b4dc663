package com.quadefen.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AppSettings(
    val language: String,
    val theme: AppTheme,
    val showSpeedInNotification: Boolean,
    val fontSize: FontSize,
    val liveUpdateNotifications: Boolean,
    val killSwitchEnabled: Boolean,
    val adBlockingEnabled: Boolean,
    // Параметры прямого обхода (direct bypass).
    val directBypassBankDomains: Set<String>,
    val directBypassGosuslugiDomains: Set<String>,
    val directBypassYandexDomains: Set<String>,
    val directBypassCustomDomains: Set<String>,
    // Routing
    val useRouting: Boolean,
    val routingUserAgent: String,
    val globalProxyEnabled: Boolean,
    val routingOrder: RoutingOrder,
    val proxyRules: String,
    val directRules: String,
    val blockRules: String,
    val geoSiteUrl: String,
    val geoIpUrl: String,
    // DNS
    val fakeDnsEnabled: Boolean,
    val domainStrategy: DomainStrategy,
    val dnsRemoteType: DnsType,
    val dnsRemoteDomain: String,
    val dnsRemoteIp: String,
    val dnsDomesticType: DnsType,
    val dnsDomesticDomain: String,
    val dnsDomesticIp: String,
    // Per-app proxy
    val perAppProxyMode: PerAppProxyMode,
    val perAppProxySelectedPackages: Set<String>,
    // Fragmentation
    val useFragmentation: Boolean,
    val fragmentationType: FragmentationType,
    val fragmentationPacket: FragmentationPacket,
    val fragmentationLength: String,
    val fragmentationInterval: String,
    val fragmentationMaxSplit: String,
    val fragmentationAdvancedOptions: String,
    // Noises
    val enableNoises: Boolean,
    val noisesType: NoisesPacketType,
    val noisesPacket: String,
    val noisesDelay: String,
    val noisesRand: String,
    val noisesRandRange: String,
    // Mux
    val useMux: Boolean,
    val muxTcpConcurrency: Int,
    val muxXudpConcurrency: Int,
    val muxQuicHandling: MuxQuicHandling,
    // Прочее сетевое
    val preferredIpType: PreferredIpType,
    // Inbound: SOCKS
    val socksPort: Int,
    val socksAuthMode: InboundAuthMode,
    val socksUser: String,
    val socksPassword: String,
    // Inbound: HTTP
    val httpInboundEnabled: Boolean,
    val httpPort: Int,
    val httpAuthMode: InboundAuthMode,
    val httpUser: String,
    val httpPassword: String,
    // Xray Tun
    val enableXrayTun: Boolean,
    val xrayTunMtu: Int,
    val blockTunnelBinding: Boolean,
    // Локальный DNS сервер
    val useLocalDns: Boolean,
    val localDnsPort: Int,
    // Использовать DNS из JSON-конфигурации вместо настроек приложения
    val useDnsFromJson: Boolean,
    // Sniffing
    val packetSniffing: Boolean,
    // Service mode
    val serviceMode: ServiceMode,
    // Резолвинг сервера через DNS
    val enableServerResolving: Boolean,
    val resolveDnsIp: String,
    val resolveDnsDomain: String,
    // Исключённые маршруты
    val excludedRoutes: List<String>,
    // Авто-обновление подписок
    val autoUpdateSubscriptions: Boolean,
    val autoUpdateIntervalHours: Int,
    val subscriptionUpdateNotifications: Boolean,
    val updateOnOpen: Boolean,
    val pingOnOpen: Boolean,
    val connectOnOpen: Boolean,
    val connectToMode: ConnectToMode,
    val forbidDuplicates: Boolean,
    val collapseSubscriptions: Boolean,
    val ignoreFilter: Boolean,
    // Подписки — поведение запросов и сортировка серверов
    val sendHwid: Boolean,
    val subscriptionTimeoutSec: Int,
    val sortServers: ServerSortMode,
    // Тип пассивного опроса серверов
    val observatoryType: ObservatoryType,
    // Подписки — общие параметры серверов
    val subscriptionHideServerSettings: Boolean,
    val subscriptionEncrypted: Boolean,
    val subscriptionAllowInsecure: Boolean,
    val sendHwidInCookie: Boolean,
    // Пинг серверов
    val pingType: PingType,
    val pingProxyMode: PingProxyMode,
    val pingTestUrl: String,
    val pingResultDisplay: PingResultDisplay,

    val allowLanConnections: Boolean,
    val autostartOnBoot: Boolean,
    val betaVersionEnabled: Boolean,
    val coreLogLevel: CoreLogLevel,
    val logsOutput: LogsOutput,
)
