/*
 * Immutable identity returned by a token refresh: username, access token, uuid.
 */
package fr.fendazo.fgl.launcher.configuration;

public record UserInformations(String username, String accessToken, String uuid)
{
}
