package cn.gardario.stub;

/**
 * Stand-in for the one server behind the SDK's update_server_domain setting: the talk class gives
 * that same URL to ActivateCenter (GET ?...&pkgname=...) and to UpdateCenter (GET ?...&package=...).
 * A request naming pkgname goes to the activation route, any other to the update route.
 */
public class UpdateServerRoute implements StubServer.Route {

	private final StubServer.Route activation;
	private final StubServer.Route update;

	public UpdateServerRoute(StubServer.Route activation, StubServer.Route update) {
		this.activation = activation;
		this.update = update;
	}

	public StubServer.Response answer(StubServer.Request request) throws Exception {
		return (request.query.containsKey("pkgname") ? activation : update).answer(request);
	}
}
