/*
 * Draws the AI family customer-service page as a full-screen layered layout: a cropped background
 * image, then a column padded below the status bar with the back/close header, title and subtitle,
 * a centered illustration with guide text, and a gradient contact button pinned to the bottom. The
 * screen holds no state of its own. All navigation and contact actions come from the caller
 * through the three callbacks, so the caller decides what back, close and contact do.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyActionButton
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyPageTitle
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme

@Composable
fun AiFamilyCustomerServiceScreen(
    onBackClick: () -> Unit,
    onCloseClick: () -> Unit,
    onContactClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Called before the layout so the page's system-bar setup uses white, passed as an ARGB int,
    // to match the white page background.
    ApplyPageSystemBars(lightBottomPageSystemBars(Color.White.toArgb()))
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
    ) {
        // Drawn first inside the Box, so it sits behind the column. Its null description keeps
        // accessibility services from announcing it, and Crop fills the screen without stretching
        // the image.
        Image(
            painter = painterResource(R.drawable.ic_afb_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // Only the content is padded below the status bar, so the background image still extends
        // under it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
        ) {
            // Forwards the callbacks unchanged, so back and close behave however the caller
            // defines.
            AiFamilyCreationHeader(
                onBackClick = onBackClick,
                onCloseClick = onCloseClick,
            )

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 16.dp),
            ) {
                AiFamilyPageTitle(
                    titleRes = R.string.afb_customer_service_title,
                    stepRes = R.string.afb_customer_service_subtitle,
                )

                Spacer(modifier = Modifier.height(80.dp))

                // The 56dp side padding narrows the block, so the guide text wraps into shorter,
                // centered lines.
                Column(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .fillMaxWidth()
                        .padding(horizontal = 56.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The fixed 187x165dp box with Crop keeps the illustration the same size on
                    // every screen, trimming any edges that do not fit that ratio.
                    Image(
                        painter = painterResource(R.drawable.ai_family_customer_service),
                        contentDescription = stringResource(R.string.afb_customer_service_image),
                        modifier = Modifier.size(width = 187.dp, height = 165.dp),
                        contentScale = ContentScale.Crop,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = stringResource(R.string.afb_customer_service_guide),
                        color = Color.Black,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        lineHeight = 28.sp,
                    )
                }

                // Takes whatever height is left after the other children are measured, which
                // pushes the contact button to the bottom of the screen.
                Spacer(modifier = Modifier.weight(1f))

                AiFamilyActionButton(
                    text = stringResource(R.string.afb_contact_butler),
                    background = AiFamilyCustomerServiceButtonBrush,
                    textColor = Color.White,
                    onClick = onContactClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp),
                )

                // Leaves a gap below the contact button so it does not sit on the bottom edge of
                // the screen.
                Spacer(
                    modifier = Modifier
                        .navigationBarsPadding()
                        .height(24.dp),
                )
            }
        }
    }
}

/**
 * Shades from the lighter orange on the left to the deeper orange on the right. It is a top-level
 * value, so it is built once rather than on every recomposition.
 */
private val AiFamilyCustomerServiceButtonBrush = Brush.horizontalGradient(
    colors = listOf(Color(0xFFFFB966), Color(0xFFFF8844)),
)

/**
 * Renders the screen inside the app theme with no-op callbacks, so it can be viewed without any
 * navigation setup.
 */
@Preview
@Composable
private fun AiFamilyCustomerServicePreview() {
    ElderlyGeneralTheme {
        AiFamilyCustomerServiceScreen(
            onBackClick = {},
            onCloseClick = {},
            onContactClick = {},
        )
    }
}
