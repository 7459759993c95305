package cn.gardario.vui.interfaces;

/**
 * 主Service服务类接口,继承基类接口,针对不同的service可以定制不同的接口
 *
 */
public interface MainService extends BaseService{

}
