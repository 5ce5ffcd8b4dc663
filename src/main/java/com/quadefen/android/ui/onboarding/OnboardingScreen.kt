package com.quadefen.android.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quadefen.android.R
import com.quadefen.android.ui.theme.VaylorColors
import kotlinx.coroutines.launch

/** The four pages, in order; the pager shows one page per entry. */
private val SLIDES = listOf(
    OnboardingSlide(Icons.Filled.Lock, R.string.onboarding_title_1, R.string.onboarding_desc_1),
    OnboardingSlide(Icons.Filled.Public, R.string.onboarding_title_2, R.string.onboarding_desc_2),
    OnboardingSlide(Icons.Filled.Shield, R.string.onboarding_title_3, R.string.onboarding_desc_3),
    OnboardingSlide(Icons.Filled.QrCode, R.string.onboarding_title_4, R.string.onboarding_desc_4),
)

/**
 * Pages through [SLIDES]. Skip and get started both end onboarding through [onComplete]; next
 * scrolls to the following page.
 */
@Composable
fun OnboardingScreen(onComplete: () -> Unit) {
    val pagerState = rememberPagerState { SLIDES.size }
    val scope = rememberCoroutineScope()
    val lastPage = pagerState.currentPage == SLIDES.lastIndex
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(VaylorColors.background)
            .padding(24.dp),
    ) {
        // The skip button is hidden on the last page, where get started does the same.
        Row(Modifier.fillMaxWidth().height(48.dp), horizontalArrangement = Arrangement.End) {
            if (!lastPage) TextButton(onClick = onComplete, content = OnboardingScreenContent.skipLabel)
        }
        HorizontalPager(pagerState, Modifier.weight(1f), pageContent = OnboardingScreenContent.slidePage)
        Button(
            onClick = {
                if (lastPage) onComplete() else scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
            },
            colors = ButtonDefaults.buttonColors(containerColor = VaylorColors.accentGreen, contentColor = VaylorColors.background),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(if (lastPage) R.string.onboarding_get_started else R.string.onboarding_next))
        }
    }
}

/**
 * Holds the onboarding composable lambdas as single shared instances, so every use refers to the
 * same object.
 */
object OnboardingScreenContent {

  // Label of the skip button.
  internal var skipLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.onboarding_skip),
      color = VaylorColors.textSecondary,
    )
  }

  // Content of a single onboarding page.
  internal var slidePage: @Composable PagerScope.(page: Int) -> Unit = { page ->
    val slide = SLIDES[page]
    Column(
      modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // The 120dp circle around the 56dp icon leaves 32dp of card background on each side: (120 -
      // 56) / 2 = 32.
      Box(
        modifier = Modifier.size(120.dp).background(VaylorColors.cardBackground, CircleShape),
        contentAlignment = Alignment.Center,
      ) {
        // A null content description marks the icon as decorative, so accessibility services skip
        // it and read the title instead.
        Icon(slide.icon, null, Modifier.size(56.dp), VaylorColors.accentGreen)
      }
      // A 32dp gap below the icon is wider than the 12dp gap between title and description, which
      // keeps the two texts visually grouped.
      Spacer(Modifier.height(32.dp))
      Text(
        text = stringResource(slide.titleRes),
        color = VaylorColors.textPrimary,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.headlineSmall,
      )
      Spacer(Modifier.height(12.dp))
      Text(
        text = stringResource(slide.descRes),
        color = VaylorColors.textSecondary,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyLarge,
      )
    }
  }
}
