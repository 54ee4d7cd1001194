package e.a.a.c.session;

import java.util.UUID;

/**
 * Resultado de una peticion al servidor: uuid de la peticion, comando, cuerpo de la respuesta y
 * clave de cache. Una peticion fallida deja body vacio.
 */
public class SessionInfo {

    public UUID requestId;
    public String command;
    public String body = "";
    public String cacheKey;
}
