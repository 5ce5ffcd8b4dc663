package com.quadefen.android.ui.servers

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.quadefen.android.R

@Composable
private fun RowScope.ImportSubscriptionDialogTextButton(loading: MutableState<Boolean>) {
    Text(
        stringResource(
            if (loading.value) {
                R.string.main_subscription_loading
            } else {
                R.string.action_add
            },
        ),
    )
}
