/*
 * A fixed help page that draws each FaqItem in list order as a question over its answer, inside
 * ScreenScaffold. The questions and answers are string literals, not resources, so only the page
 * title follows the app's string resources. The page reads no settings and needs only the back
 * callback.
 */
package com.quadefen.android.ui.settings.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quadefen.android.R
import com.quadefen.android.ui.common.ScreenScaffold

/** Answers about the app's own screens, in the order shown. */
private val FAQ = listOf(
    FaqItem(
        "Как подключиться?",
        "Выберите сервер на экране «Серверы» (или «Авто — самый быстрый») и нажмите кнопку на экране «Подключение».",
    ),
    FaqItem(
        "Как добавить сервер или подписку?",
        "На экране «Серверы» нажмите «+»: вставьте ссылку из буфера обмена, введите её вручную, отсканируйте QR-код или добавьте URL подписки.",
    ),
    FaqItem(
        "Что делает Kill switch?",
        "Пока VPN-соединение прервано, он блокирует доступ в интернет, чтобы трафик не шёл мимо VPN. Включается на экране «Защита».",
    ),
    FaqItem(
        "Как пустить часть приложений мимо VPN?",
        "Настройки → Прокси для приложений: выберите режим и отметьте приложения. Изменение действует со следующего подключения.",
    ),
    FaqItem(
        "Банк или госуслуги не открываются через VPN",
        "Защита → Прямой доступ: включите нужные группы или впишите свои домены, они пойдут мимо VPN.",
    ),
    FaqItem(
        "Где посмотреть логи?",
        "Настройки → Логи → «Посмотреть логи». Их можно скопировать, отправить или очистить.",
    ),
    FaqItem(
        "Как вернуть настройки по умолчанию?",
        "Настройки → Сброс: можно сбросить только настройки или удалить все данные приложения.",
    ),
)

/**
 * Takes no view model, because nothing on the page changes.
 */
@Composable
fun FaqScreen(onBack: () -> Unit) {
    // The items go into ScreenScaffold's scrolling column, so a longer list scrolls with the page.
    ScreenScaffold(stringResource(R.string.settings_faq), onBack) {
        // A plain forEach with no lazy list composes every item at once, which suits a short fixed
        // list.
        FAQ.forEach { item ->
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                // The question uses the larger title style.
                Text(item.question, style = MaterialTheme.typography.titleMedium)
                // The answer is muted with onSurfaceVariant so it reads below its question.
                Text(item.answer, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
