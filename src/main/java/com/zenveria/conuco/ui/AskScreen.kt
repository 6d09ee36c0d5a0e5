/*
 * Runs a question-and-answer chat with Conuco. The typed question, the fresh switch and a busy
 * flag live in remembered state, while the messages go into the chat list the caller passes in.
 * send adds the farmer's message, clears the field, sets busy and asks actions.ask in the screen's
 * coroutine scope. It then adds the answer or an error message and always clears busy afterwards.
 * Answers show where they came from and, for grounded ones, links that can be tapped. Each answer
 * also gets a button that reads it aloud.
 */
package com.zenveria.conuco.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenveria.conuco.Actions
import com.zenveria.conuco.AppState
import com.zenveria.conuco.tr
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Questions to Conuco by text or voice; the conversation lives in MainActivity's chat list. */
@Composable
fun AskScreen(appState: AppState, actions: Actions, chat: SnapshotStateList<ChatMsg>) {
    val c = cc
    val scope = rememberCoroutineScope()
    val uri = LocalUriHandler.current
    var q by remember { mutableStateOf("") }
    var fresh by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Blank text, or a tap while an answer is pending, does nothing. The text passed in is what
    // gets asked, because q is cleared before the coroutine runs.
    fun send(text: String) {
        if (text.isBlank() || busy) return
        chat += ChatMsg(true, text.trim()); q = ""; busy = true
        scope.launch {
            // The try expression's value is what is added: a reply message or an error message.
            // Cancellation is rethrown so that a cancelled scope adds no error message. finally
            // clears busy in every case, so the screen cannot stay stuck in the busy state.
            chat += try {
                actions.ask(text, fresh).let { ChatMsg(false, it.text, it) }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // The exception's own message is shown as it is, and error = true makes the bubble
                // render in red.
                ChatMsg(false, e.message ?: tr("err", "m" to ""), error = true)
            } finally { busy = false }
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(tr("a_title"), fontWeight = FontWeight.ExtraBold, fontSize = 26.sp, color = c.ink)
        Text(tr("a_sub"), color = c.muted)
        // The example questions appear only before the first message, and tapping one sends its
        // text at once.
        if (chat.isEmpty()) listOf("ex1", "ex2", "ex3").forEach { k ->
            TextButton(onClick = { send(tr(k)) }) { Text(tr(k)) }
        }
        // The farmer's messages use the green background and sit on the right; errors get the red
        // one; answers get the card colour.
        chat.forEach { m ->
            Column(
                Modifier.fillMaxWidth().background(
                    if (m.me) c.greenSoft else if (m.error) c.redSoft else c.card, RoundedCornerShape(12.dp),
                ).padding(12.dp),
                horizontalAlignment = if (m.me) Alignment.End else Alignment.Start,
            ) {
                Text(m.text, color = if (m.error) c.red else c.ink)
                // Only answer messages carry a reply, so the farmer's own messages and error
                // messages show no source label or listen button.
                m.reply?.let { r ->
                    Text(tr("src_${r.source}"), fontSize = 12.sp, color = c.muted)
                    // Links appear only when the answer is grounded and has at least one of them.
                    if (r.grounded && r.links.isNotEmpty()) {
                        Text(tr("sources"), fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        // openUri is wrapped in runCatching so that a link nothing can open does
                        // not crash the screen.
                        r.links.forEach { l ->
                            Text(l, Modifier.clickable { runCatching { uri.openUri(l) } }, color = c.blue, fontSize = 13.sp)
                        }
                    }
                    TextButton(onClick = { actions.speak(r.text) }) { Text(tr("listen")) }
                }
            }
        }
        if (busy) Text(tr("thinking"), color = c.muted)
        OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth(), label = { Text(tr("a_hint")) })
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // This repeats send's own guard, so the button is disabled while the field is blank or
            // an answer is pending.
            Button(onClick = { send(q) }, Modifier.weight(1f), enabled = q.isNotBlank() && !busy,
                colors = ButtonDefaults.buttonColors(containerColor = c.green, contentColor = c.onGreen)) { Text(tr("send")) }
            // The dictation callback replaces the typed text, and the farmer still has to press
            // send.
            OutlinedButton(onClick = { actions.dictate { q = it } }, Modifier.weight(1f)) { Text(tr("speak")) }
        }
        // The switch's value is read when a question is sent, so changing it afterwards does not
        // affect an answer that is already pending.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("fresh"), Modifier.weight(1f))
            Switch(fresh, { fresh = it })
        }
    }
}
