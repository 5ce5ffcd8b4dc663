package com.quadefen.android.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quadefen.android.R
import com.quadefen.android.ui.theme.VaylorColors

/**
 * Holds the onboarding composable lambdas as single shared instances, so every use refers to the
 * same object.
 */
object ComposableSingletonsOnboardingScreenKt {

  // Label of the skip button.
  internal var lambda_1: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.onboarding_skip),
      color = VaylorColors.TextSecondary,
    )
  }

  // Content of a single onboarding page.
  internal var lambda_2: @Composable PagerScope.(page: Int) -> Unit = { page ->
    val slide = SLIDES[page]
    Column(
      modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // The 120dp circle around the 56dp icon leaves 32dp of card background on each side: (120 -
      // 56) / 2 = 32.
      Box(
        modifier = Modifier.size(120.dp).background(VaylorColors.CardBackground, CircleShape),
        contentAlignment = Alignment.Center,
      ) {
        // A null content description marks the icon as decorative, so accessibility services skip
        // it and read the title instead.
        Icon(slide.icon, null, Modifier.size(56.dp), VaylorColors.AccentGreen)
      }
      // A 32dp gap below the icon is wider than the 12dp gap between title and description, which
      // keeps the two texts visually grouped.
      Spacer(Modifier.height(32.dp))
      Text(
        text = stringResource(slide.titleRes),
        color = VaylorColors.TextPrimary,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.headlineSmall,
      )
      Spacer(Modifier.height(12.dp))
      Text(
        text = stringResource(slide.descRes),
        color = VaylorColors.TextSecondary,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyLarge,
      )
    }
  }
}
