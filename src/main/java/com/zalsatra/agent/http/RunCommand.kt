/*
 * Ktor handler that reads the JSON request body and passes the command name and the optional args
 * array to server.commands.execute. It replies with the success flag and message through
 * StatusPayloads.commandResult, or with a 400 error object when no command name is found.
 */
package com.zalsatra.agent.http

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Runs the command named in the request body: `{"command":"<name>","args":[...]}`. */
internal suspend fun PipelineContext<Unit, ApplicationCall>.runCommand(server: ControlServer) {
    val body = server.bodyJson(context)
    // This is null when the body or the "command" key is absent; a value that is not a JSON
    // primitive makes jsonPrimitive throw instead.
    val command = body?.get("command")?.jsonPrimitive?.content
    if (command == null) {
        server.respondJson(
            context,
            HttpStatusCode.BadRequest,
            buildJsonObject { put("error", "command required") },
        )
        // Returning here stops the handler after the error reply, so no command runs.
        return
    }
    // Args that are absent or not a JSON array become null rather than failing, and execute
    // receives that null.
    val args = body?.get("args") as? JsonArray
    val (ok, message) = server.commands.execute(command, args)
    server.respondJson(context, body = StatusPayloads.commandResult(ok, message))
}
