/*
 * Shows a full-screen message with a retry button that is disabled and relabelled while a recheck
 * runs. The caller owns both the rechecking flag and the click handler, so this composable only
 * reflects the state it is given and starts no work itself.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R

@Composable
fun NoInternetScreen(
    isRecheckingInProgress: Boolean,
    onRecheckClicked: () -> Unit
) {
    // Opaque, so the WebView below does not show through
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(stringResource(R.string.no_internet_title))
            Text(stringResource(R.string.no_internet_desc))
            Button(onClick = onRecheckClicked, enabled = !isRecheckingInProgress) {
                // The label follows the flag, so tests find the button by the retry or connecting
                // text depending on state.
                Text(stringResource(if (isRecheckingInProgress) R.string.connecting else R.string.btn_retry))
            }
        }
    }
}
