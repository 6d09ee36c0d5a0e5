/*
 * Shows the welcome screen, which offers three ways in. Start calls actions.signInAnon and needs
 * nothing typed. Sign in and create both call actions.signInEmail with the trimmed e-mail and the
 * password exactly as typed. A final boolean tells the two apart. The two fields are plain
 * remembered state, and no check is made on them before the call.
 */
package com.zenveria.conuco.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenveria.conuco.Actions
import com.zenveria.conuco.AppState
import com.zenveria.conuco.tr

/** Welcome: start without an account, or sign in / create an account with e-mail and password. */
@Composable
fun AuthScreen(appState: AppState, actions: Actions) {
    val c = cc
    // Kept with remember, so the typed values last through recomposition but not through the
    // activity being recreated.
    var email by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Conuco", fontWeight = FontWeight.ExtraBold, fontSize = 30.sp, color = c.green)
        Text(tr("w_title"), fontWeight = FontWeight.ExtraBold, fontSize = 24.sp, color = c.ink)
        Text(tr("w_sub"), color = c.muted)
        // This path ignores both fields, so a farmer can start without typing anything.
        Button(onClick = { actions.signInAnon() }, Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = c.green, contentColor = c.onGreen)) { Text(tr("w_start")) }
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text(tr("email")) },
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        // PasswordVisualTransformation only masks what is drawn, and pass still holds the plain
        // text.
        OutlinedTextField(pass, { pass = it }, Modifier.fillMaxWidth(), label = { Text(tr("password")) },
            singleLine = true, visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The e-mail is trimmed but the password is not, so spaces in a password count. The
            // last argument, false here and true for create, is the only difference between the
            // two calls.
            OutlinedButton(onClick = { actions.signInEmail(email.trim(), pass, false) }, Modifier.weight(1f)) { Text(tr("w_signin")) }
            OutlinedButton(onClick = { actions.signInEmail(email.trim(), pass, true) }, Modifier.weight(1f)) { Text(tr("w_create")) }
        }
        // This note sits below every action, so it is visible before any choice is made.
        Text(tr("w_privacy"), fontSize = 13.sp, color = c.muted)
    }
}
